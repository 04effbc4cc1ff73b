package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.taldania.marrelics.MARRelicsMod;
import com.taldania.marrelics.client.DeadLightLanternClientState;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * The lantern's own light, painted by hand.
 *
 * <p>One small dynamic texture per holder, covering the glass texels marked in
 * {@code dead_light_lantern_light.png}, repainted at most every 33 ms and
 * uploaded only over the glass area. Every texel runs one formula over its
 * distance and angle from the core.
 *
 * <p>The layers:
 * <ul>
 *   <li>a flickering <b>base</b> and <b>core</b>, with a <b>heartbeat</b> while held;</li>
 *   <li>a <b>ring</b> closing in on the core, followed by a flash;</li>
 *   <li>a <b>sever</b>: three quick rings, then a stronger flash;</li>
 *   <li>a <b>leap</b> ring;</li>
 *   <li>a <b>swap</b>: a short blackout, then a flash;</li>
 *   <li>a <b>haunt</b>: a white flare, then darkness with rings as it returns;</li>
 *   <li><b>guttering</b> after the light is gone;</li>
 *   <li>spiral <b>wisps</b> cutting into the light around the core.</li>
 * </ul>
 */
public final class DeadLightLanternLight {
    private static final ResourceLocation MAP =
            new ResourceLocation("marrelics", "textures/entity/dead_light_lantern_light.png");

    private static final float[] DEEP = rgb(0x2A3C5C);
    private static final float[] COLD = rgb(0x8FB3DA);
    private static final float[] PALE = rgb(0xDCEBFA);
    private static final float[] WHITE = {1.0F, 1.0F, 1.0F};

    /** Base light of the panes, and the core on top of it. */
    private static final float BASE = 0.30F;
    private static final float CORE_GAIN = 0.55F;
    private static final float CORE_WIDTH = 0.62F;

    /** A ring closing in on the core, and the flash after it. */
    private static final float RING_START = 1.45F;
    private static final float RING_WIDTH = 0.13F;
    private static final float RING_GAIN = 0.85F;
    private static final float RING_TICKS = 26.0F;
    private static final float FLASH_GAIN = 0.9F;
    private static final float FLASH_SPAN = 5.0F;

    /** The wisps: strength at rest and when held, and the spiral's arms and winding. */
    private static final float WISP_REST = 0.20F;
    private static final float WISP_HELD = 0.50F;
    private static final float WISP_ARMS = 3.0F;
    private static final float WISP_WIND = 3.0F;

    /** Heartbeat period while held, in ticks. */
    private static final int BEAT_TICKS = 24;
    /** Heartbeat strength. */
    private static final float BEAT_GAIN = 0.35F;

    /** A sever: three short rings, then a flash. */
    private static final float SEVER_RING_TICKS = 11.0F;
    private static final float SEVER_RING_GAP = 5.0F;
    private static final float SEVER_FLASH = 1.4F;

    /** A swap: the light goes dark for a few ticks, then flashes. */
    private static final float SWAP_DARK = 3.0F;
    private static final float SWAP_FLASH = 1.1F;

    /** A haunt: a white flare, then darkness. */
    private static final float HAUNT_FLARE = 4.0F;
    private static final float HAUNT_DARK = 18.0F;

    /** How long the light gutters after it is gone. */
    private static final float GUTTER_TICKS = 28.0F;

    private static final int POOL = 8;
    private static final long UNUSED_MS = 5_000L;
    private static final long REPAINT_MS = 33L;
    private static final float DARK = 2.0F / 255.0F;

    private static final Map<UUID, Slot> BY_OWNER = new HashMap<>();
    private static final List<Slot> SLOTS = new ArrayList<>();
    private static Glass glass;

    private DeadLightLanternLight() {
    }

    /** The render type showing this holder's painted light, or null when there is no map or no free slot. */
    public static RenderType renderType(LivingEntity holder, DeadLightLanternClientState.Look look) {
        Glass map = glass();
        // With no glass texels there is nothing to paint, and callers get null.
        if (map.isEmpty()) return null;

        long now = Util.m_137550_();
        Slot slot = slotFor(holder.m_20148_(), map, now);
        if (slot == null) return null;
        // Marking the slot used on every frame keeps it from being reclaimed by another holder.
        slot.lastUsed = now;

        // Repainting at most every 33 ms keeps the cost near 30 paints a second, whatever the
        // frame rate.
        if (now - slot.paintedAt >= REPAINT_MS) {
            NativeImage image = slot.texture.m_117991_();
            // A texture without pixels cannot be painted, so the holder is drawn without light
            // this frame.
            if (image == null) return null;
            paint(image, map, look);
            // After the first full upload, only the glass bounding box is re-sent, since no other
            // texel ever changes.
            if (slot.uploaded) {
                slot.texture.m_117966_();
                image.m_85013_(0, map.x0(), map.y0(), map.x0(), map.y0(),
                        map.x1() - map.x0(), map.y1() - map.y0(), false, false, false, false);
            } else {
                slot.texture.m_117985_();
                slot.uploaded = true;
            }
            slot.paintedAt = now;
        }
        return slot.renderType;
    }

    /** The glass texels of the light map, or null when there are none. */
    public static LitModel.Texels texels() {
        Glass map = glass();
        if (map.isEmpty()) return null;
        LitModel.Texels out = new LitModel.Texels(map.width(), map.height());
        for (Texel texel : map.texels()) out.set(texel.x(), texel.y());
        return out;
    }

    /** The light at the core right now. */
    public static float core(DeadLightLanternClientState.Look look) {
        // Sampling at distance 0, angle 0 and round 0 gives the core's value, which also drives
        // the flares.
        return light(moment(look), 0.0F, 0.0F, 0.0F);
    }

    /** Drops the map and the textures so they are built again, e.g. after a resource reload. */
    public static void reload() {
        glass = null;
        releaseTextures();
    }

    public static void clear() {
        releaseTextures();
    }

    private static void paint(NativeImage image, Glass map, DeadLightLanternClientState.Look look) {
        Moment moment = moment(look);
        float[] rgb = new float[3];
        for (Texel texel : map.texels()) {
            float light = light(moment, texel.distance(), texel.angle(), texel.round());
            shade(light, rgb);
            // Brightness is capped at 1.3 so a strong flash whitens the colour without
            // over-scaling it.
            float scale = Math.min(light, 1.30F);
            write(image, texel.x(), texel.y(), rgb[0] * scale, rgb[1] * scale, rgb[2] * scale);
        }
    }

    private static Moment moment(DeadLightLanternClientState.Look look) {
        float held = look.held();
        long clock = look.gameTime() + look.phase();
        // Ticks since the last beat, in the range 0 to 24 plus the partial tick; the phase offsets
        // holders so they do not beat in step.
        float since = Math.floorMod(clock, BEAT_TICKS) + look.partialTicks();
        // The beat ramps up linearly over 1.5 ticks and then decays with a 4-tick time constant;
        // it is zero when not held.
        float beat = held * BEAT_GAIN * (since < 1.5F ? since / 1.5F : (float) Math.exp(-(since - 1.5F) / 4.0F));

        float dim = 1.0F;
        float white = 0.0F;

        double swap = look.sinceSwap();
        // Negative since values mean the event has not happened, so they are skipped here and in
        // every other check.
        if (swap >= 0 && swap < SWAP_DARK) dim *= 0.08F;

        double haunt = look.sinceHaunt();
        if (haunt >= 0 && haunt < HAUNT_FLARE) {
            white += 1.2F * (1.0F - (float) haunt / HAUNT_FLARE);
        } else if (haunt >= HAUNT_FLARE && haunt < HAUNT_DARK + HAUNT_FLARE) {
            // Darkness holds for the first 12 ticks after the flare and then eases back to full
            // light over the last 6 ticks.
            float fade = smooth(((float) haunt - HAUNT_FLARE - HAUNT_DARK + 6.0F) / 6.0F);
            dim *= 0.05F + 0.95F * fade;
        }

        double gone = look.sinceGone();
        if (gone >= 0 && gone < GUTTER_TICKS) {
            // Guttering: an uneven flicker that settles back to full over the span.
            float t = (float) gone;
            float toll = 0.5F + 0.5F * Mth.m_14031_(t * 2.3F) * Mth.m_14031_(t * 0.9F + 1.0F);
            // The dip is deepest at the start, down to 0.25 of full, and lerps back to 1 by the
            // end of the 28 ticks.
            dim *= Mth.m_14179_(t / GUTTER_TICKS, 0.25F + 0.75F * toll, 1.0F);
        }

        return new Moment(look.flicker(), beat, look.sinceRing(), look.sinceSever(),
                swap, haunt, look.sinceLeap(),
                Mth.m_14179_(held, WISP_REST, WISP_HELD), look.swirl(), dim, white);
    }

    private static float light(Moment moment, float dist, float angle, float round) {
        // Gaussian falloff from the core; at distance 0.62 the core adds about 37% of its peak.
        float falloff = bell(dist / CORE_WIDTH);
        float light = BASE * (0.85F + 0.15F * moment.flicker())
                + (CORE_GAIN * moment.flicker() + moment.beat()) * falloff;

        light += ring(dist, moment.sinceRing(), RING_TICKS, RING_GAIN);
        // The flash starts when the ring reaches the core, at tick 26, and spreads 1.5 times wider
        // than the core.
        light += FLASH_GAIN * pulse(moment.sinceRing() - RING_TICKS, FLASH_SPAN) * bell(dist / (CORE_WIDTH * 1.5F));

        double sever = moment.sinceSever();
        // Past 80 ticks every sever term is zero, so the loop is skipped.
        if (sever >= 0 && sever < 80.0) {
            for (int i = 0; i < 3; i++) {
                // Three rings start 0, 5 and 10 ticks after the sever, each lasting 11 ticks.
                light += ring(dist, sever - i * SEVER_RING_GAP, SEVER_RING_TICKS, RING_GAIN * 1.1F);
            }
            // The sever flash fires at tick 21, when the last ring has closed.
            light += SEVER_FLASH * pulse(sever - SEVER_RING_GAP * 2 - SEVER_RING_TICKS, 6.0F)
                    * bell(dist / (CORE_WIDTH * 1.8F));
        }

        light += ring(dist, moment.sinceLeap(), SEVER_RING_TICKS, RING_GAIN);
        light += SWAP_FLASH * pulse(moment.sinceSwap() - SWAP_DARK, 3.0F) * bell(dist / 1.1F);

        double haunt = moment.sinceHaunt() - HAUNT_FLARE - HAUNT_DARK;
        // The haunt rings run from tick 4 and tick 12 of the haunt, relative to its start.
        light += ring(dist, haunt + HAUNT_FLARE, RING_TICKS, RING_GAIN)
                + ring(dist, haunt - HAUNT_FLARE, RING_TICKS, RING_GAIN);

        float whorl = WISP_ARMS * angle + WISP_WIND * (float) Math.log(dist + 0.3F)
                + moment.swirl() + round * 6.2831855F;
        float wisp = 0.5F + 0.5F * Mth.m_14031_(whorl);
        // Raising to the fourth power narrows the bright bands of the sine into thin wisps.
        wisp *= wisp;
        wisp *= wisp;
        // The smooth term fades the wisps out within 0.35 of the core, so the core itself is never
        // cut.
        light *= 1.0F - moment.wisp() * wisp * smooth(dist / 0.35F);

        // Dim scales everything, and white is added afterwards so the haunt flare shows even while
        // dark.
        return light * moment.dim() + moment.white();
    }

    private static float ring(float dist, double since, float ticks, float gain) {
        if (since < 0 || since >= ticks) return 0;
        float t = (float) since / ticks;
        // The radius shrinks quadratically from 1.45 to 0, so the ring slows as it closes; it
        // grows brighter from 0.3 to 1 of its gain.
        float radius = RING_START * (1.0F - t) * (1.0F - t);
        return gain * (0.3F + 0.7F * t) * bell((dist - radius) / RING_WIDTH);
    }

    private static void shade(float light, float[] rgb) {
        // Three colour bands: 0 to 0.5 runs deep to cold, 0.5 to 1 cold to pale, and above 1 pale
        // to white, full at 2.
        if (light < 0.5F) {
            mix(DEEP, COLD, light / 0.5F, rgb);
        } else if (light < 1.0F) {
            mix(COLD, PALE, (light - 0.5F) / 0.5F, rgb);
        } else {
            mix(PALE, WHITE, Math.min(1.0F, light - 1.0F), rgb);
        }
    }

    private static void write(NativeImage image, int x, int y, float r, float g, float b) {
        if (r < DARK && g < DARK && b < DARK) {
            // Too dark to show: leave the texel fully transparent.
            image.m_84988_(x, y, 0);
            return;
        }
        // NativeImage stores ABGR, so red goes in the lowest byte.
        image.m_84988_(x, y, 0xFF000000 | channel(b) << 16 | channel(g) << 8 | channel(r));
    }

    private static float pulse(double since, float span) {
        // The pulse rises over its first tick and then decays; past six spans it is treated as
        // zero.
        return since < 0 || since > span * 6 ? 0 : (float) (Math.min(1.0, since) * Math.exp(-since / span));
    }

    private static void mix(float[] a, float[] b, float f, float[] out) {
        float t = Mth.m_14036_(f, 0.0F, 1.0F);
        for (int i = 0; i < 3; i++) out[i] = Mth.m_14179_(t, a[i], b[i]);
    }

    private static float smooth(float x) {
        float t = Mth.m_14036_(x, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    private static float bell(float x) {
        // Beyond 3.5 the value is below 5e-6, so it is cut to zero.
        return x > 3.5F || x < -3.5F ? 0 : (float) Math.exp(-x * x);
    }

    private static int channel(float value) {
        return Mth.m_14045_((int) (value * 255.0F + 0.5F), 0, 255);
    }

    private static float[] rgb(int hex) {
        return new float[]{((hex >> 16) & 0xFF) / 255.0F, ((hex >> 8) & 0xFF) / 255.0F, (hex & 0xFF) / 255.0F};
    }

    private static Slot slotFor(UUID holder, Glass map, long now) {
        Slot slot = BY_OWNER.get(holder);
        if (slot != null) return slot;

        for (Slot candidate : SLOTS) {
            // A free slot, or one unused for over 5 s, is taken over; the repaint time is reset so
            // the new owner is painted at once.
            if (candidate.owner == null || now - candidate.lastUsed > UNUSED_MS) {
                if (candidate.owner != null) BY_OWNER.remove(candidate.owner);
                candidate.owner = holder;
                // A quarter of Long.MIN_VALUE keeps now - paintedAt from overflowing while still
                // forcing a repaint.
                candidate.paintedAt = Long.MIN_VALUE / 4;
                BY_OWNER.put(holder, candidate);
                return candidate;
            }
        }

        // Once the pool is full and in use, further holders get no painted light.
        if (SLOTS.size() >= POOL) return null;

        // The index gives each slot its own texture location.
        slot = new Slot(SLOTS.size(), map.width(), map.height());
        slot.owner = holder;
        SLOTS.add(slot);
        BY_OWNER.put(holder, slot);
        return slot;
    }

    private static Glass glass() {
        if (glass == null) glass = load();
        return glass;
    }

    private static Glass load() {
        Minecraft minecraft = Minecraft.m_91087_();
        Optional<Resource> resource = minecraft.m_91098_().m_213713_(MAP);
        if (resource.isEmpty()) return Glass.EMPTY;

        try (InputStream stream = resource.get().m_215507_(); NativeImage image = NativeImage.m_85058_(stream)) {
            List<Texel> texels = new ArrayList<>();
            int x0 = image.m_84982_();
            int y0 = image.m_85084_();
            int x1 = 0;
            int y1 = 0;
            for (int y = 0; y < image.m_85084_(); y++) {
                for (int x = 0; x < image.m_84982_(); x++) {
                    int abgr = image.m_84985_(x, y);
                    // Fully transparent texels are not glass.
                    if (abgr >>> 24 == 0) continue;
                    // Green encodes the pane number in steps of 20; values rounding outside 1 to 6
                    // are ignored.
                    int pane = Math.round((abgr >>> 8 & 0xFF) / 20.0F);
                    if (pane < 1 || pane > 6) continue;
                    float ny = (abgr & 0xFF) / 255.0F;
                    float nx = (abgr >>> 16 & 0xFF) / 255.0F * 2.0F - 1.0F;
                    float sx = nx * 0.79F;
                    // Red and blue give the position within the pane; the scale factors turn it
                    // into the space used for distance and angle.
                    float sy = (ny - 0.5F) * 2.1F;
                    texels.add(new Texel(x, y, Mth.m_14116_(sx * sx + sy * sy),
                            (float) Math.atan2(sy, sx), (pane - 1 + (nx + 1.0F) / 2.0F) / 6.0F));
                    x0 = Math.min(x0, x);
                    y0 = Math.min(y0, y);
                    // The bounds are exclusive, so the upload covers x1 - x0 by y1 - y0 texels.
                    x1 = Math.max(x1, x + 1);
                    y1 = Math.max(y1, y + 1);
                }
            }
            if (texels.isEmpty()) return Glass.EMPTY;
            return new Glass(image.m_84982_(), image.m_85084_(), texels.toArray(new Texel[0]), x0, y0, x1, y1);
        } catch (IOException e) {
            // Without the map the lantern is simply drawn without its painted light.
            MARRelicsMod.LOGGER.warn("Could not read the Lantern of Dead Light's light map", e);
            return Glass.EMPTY;
        }
    }

    private static void releaseTextures() {
        for (Slot slot : SLOTS) slot.release();
        SLOTS.clear();
        BY_OWNER.clear();
    }

    private record Moment(float flicker, float beat, double sinceRing, double sinceSever, double sinceSwap,
                          double sinceHaunt, double sinceLeap, float wisp, float swirl, float dim, float white) {
    }

    private record Glass(int width, int height, Texel[] texels, int x0, int y0, int x1, int y1) {
        static final Glass EMPTY = new Glass(0, 0, new Texel[0], 0, 0, 0, 0);

        boolean isEmpty() {
            return texels.length == 0;
        }
    }

    /** A glass texel: its position, its distance and angle from the core, and its place around the panes. */
    private record Texel(int x, int y, float distance, float angle, float round) {
    }

    private static final class Slot {
        final DynamicTexture texture;
        final ResourceLocation location;
        final RenderType renderType;
        UUID owner;
        long lastUsed;
        /**
         * Starting far in the past forces a paint on first use.
         */
        long paintedAt = Long.MIN_VALUE / 4;
        boolean uploaded;

        Slot(int index, int width, int height) {
            // The image is zero-filled, so texels outside the glass stay transparent.
            this.texture = new DynamicTexture(width, height, true);
            // No blur and no mipmaps, so each texel stays sharp.
            this.texture.m_117960_(false, false);
            this.location = new ResourceLocation("marrelics", "dynamic/dead_light_lantern/" + index);
            Minecraft.m_91087_().m_91097_().m_118495_(location, texture);
            this.renderType = IllusionCapeGlowRenderType.glow(location);
        }

        void release() {
            Minecraft.m_91087_().m_91097_().m_118513_(location);
        }
    }
}
