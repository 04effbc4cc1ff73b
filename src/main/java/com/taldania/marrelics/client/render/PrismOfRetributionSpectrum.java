package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.taldania.marrelics.MARRelicsMod;
import com.taldania.marrelics.client.PrismOfRetributionClientState;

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
 * Paints the Prism of Retribution's glass with an animated spectrum.
 * <p>
 * A map texture marks the texels to paint: for each, which face it belongs to, how far down the colour ramp it
 * sits and how far across the face. Each bearer gets a dynamic texture from a small pool, repainted from that map
 * with drifting colours, a sweeping band, a glint, and flashes after a reflect or a verdict.
 */
public final class PrismOfRetributionSpectrum {

    /**
     * Map alpha 0 means unpainted. Green divided by FACE_SCALE and rounded gives the face, and
     * only faces 1 to 7 count. Red gives the position down the ramp and blue the position across,
     * each in 0 to 1.
     */
    private static final ResourceLocation MAP = new ResourceLocation("marrelics",
            "textures/entity/prism_of_retribution_spectrum.png");

    /** The map's green channel holds the face index times this. Face 7 is the ledge. */
    private static final int FACE_SCALE = 20;
    private static final int LEDGE = 7;

    // ---- color and motion --------------------------------------------------------------------------------

    /**
     * The colour ramp down the glass, as stops of {down, red, green, blue}.
     */
    private static final float[][] SPECTRUM = {
            // down,  R,    G,    B
            {0.00F, 1.00F, 0.42F, 0.00F},
            {0.17F, 0.98F, 0.11F, 0.00F},
            {0.36F, 1.00F, 0.00F, 0.60F},
            {0.48F, 0.94F, 0.00F, 1.00F},
            {0.60F, 0.60F, 0.08F, 0.85F},
            {0.72F, 0.09F, 0.24F, 0.94F},
            {0.84F, 0.00F, 0.44F, 1.00F},
            {0.94F, 0.00F, 1.00F, 1.00F},
            {1.00F, 0.82F, 1.00F, 1.00F},
    };

    /** The paler ramp the middle of each face blends toward. */
    private static final float[][] CORE = {{0.00F, 1.00F, 1.00F, 0.40F}, {0.28F, 1.00F, 0.82F, 0.35F},
            {0.50F, 1.00F, 0.72F, 1.00F}, {0.76F, 0.62F, 0.84F, 1.00F}, {1.00F, 0.88F, 1.00F, 1.00F}};

    /**
     * How far the middle of a face blends toward the core ramp.
     */
    private static final float CORE_STRENGTH = 0.75F;

    /** The core blend used on the ledge face. */
    private static final float LEDGE_CORE = 0.25F;

    /**
     * VALUE is the base brightness. DRIFT is the largest shift along the ramp, swinging once every
     * DRIFT_TICKS, and FACE_STEP puts each face that many radians out of phase with the next.
     */
    private static final float VALUE = 0.82F;
    private static final float DRIFT = 0.07F;
    private static final int DRIFT_TICKS = 96;
    private static final float FACE_STEP = 0.90F;

    /** A bright band that sweeps down the glass once per period. */
    private static final int WAVE_TICKS = 80;
    /**
     * The band moves only during the first WAVE_RUN_TICKS of each WAVE_TICKS period. It waits for
     * the rest.
     */
    private static final float WAVE_RUN_TICKS = 24.0F;
    private static final float WAVE_WIDTH = 0.14F;
    private static final float WAVE_GAIN = 0.5F;

    /**
     * A brief white glint, slanted by the position across the face. The ledge does not get it.
     */
    private static final int GLINT_TICKS = 120;
    private static final float GLINT_RUN_TICKS = 7.0F;
    private static final float GLINT_WIDTH = 0.06F;
    private static final float GLINT_GAIN = 0.75F;
    private static final float GLINT_BEND = 0.30F;

    /** After a reflect, a white band sweeps across the faces and fades out. */
    private static final float REFLECT_CLOSE_TICKS = 4.0F;
    /**
     * The ring crosses from across 1 to across 0 within REFLECT_CLOSE_TICKS. It keeps moving past
     * 0 until REFLECT_TICKS, while its strength fades to zero.
     */
    private static final float REFLECT_TICKS = 9.0F;
    private static final float REFLECT_WIDTH = 0.22F;

    /** After a verdict, the middle of each face flares white and cools. */
    private static final float VERDICT_TICKS = 10.0F;
    /**
     * Flare strength is 1.2 * min(1, t) * e^(-t / 3.5), clamped to 1. It rises over the first
     * tick, then decays, and is cut at VERDICT_TICKS.
     */
    private static final float VERDICT_SPAN = 3.5F;

    // ---- the animation pool ------------------------------------------------------------------------------

    /**
     * At most this many bearers get their own texture at once.
     */
    private static final int POOL = 8;

    /** A slot unused for this long may be handed to another bearer. */
    private static final long UNUSED_MS = 5000L;

    /** ~30 Hz. */
    private static final long REPAINT_MS = 33L;

    /**
     * Each bearer maps to its slot. SLOTS keeps creation order, and a slot's index names its
     * texture location, so slots are only appended, or cleared together.
     */
    private static final Map<UUID, Slot> BY_OWNER = new HashMap<>();
    private static final List<Slot> SLOTS = new ArrayList<>();

    private static Spectrum spectrum;

    private PrismOfRetributionSpectrum() {
    }

    /** One painted texel of the map and where it sits on the ramp. */
    private record Texel(int x, int y, float down, int face, float across) {
    }

    /**
     * @param base the glow texture as it ships, which {@link #paint} starts from each frame. Null when it is
     *             missing or of a different size; painting then starts from transparent.
     */
    private record Spectrum(int width, int height, Texel[] texels, NativeImage base) {

        static final Spectrum EMPTY = new Spectrum(0, 0, new Texel[0], null);

        boolean isEmpty() {
            return texels.length == 0;
        }
    }

    /** A pooled dynamic texture and the bearer holding it. */
    private static final class Slot {

        final DynamicTexture texture;
        final ResourceLocation location;
        final RenderType renderType;
        UUID owner;
        long lastUsed;
        /**
         * Far enough in the past that the first check against REPAINT_MS always repaints, without
         * overflowing when subtracted from the clock.
         */
        long paintedAt = Long.MIN_VALUE / 4;

        Slot(int index, int width, int height) {
            // Every pooled texture takes the map's size, so texels from the map address it
            // directly.
            texture = new DynamicTexture(width, height, true);
            texture.m_117960_(false, false);
            location = new ResourceLocation("marrelics", "dynamic/prism_of_retribution_spectrum/" + index);
            Minecraft.m_91087_().m_91097_().m_118495_(location, texture);
            renderType = IllusionCapeGlowRenderType.glow(location);
        }

        void release() {
            Minecraft.m_91087_().m_91097_().m_118513_(location);
        }
    }

    // ---- rendering ----------------------------------------------------------------------------------------

    /**
     * The render type for one bearer, or {@code null} when the map is missing, {@value #POOL} other bearers
     * hold a slot, or the texture has no pixels.
     */
    public static RenderType renderType(LivingEntity entity, float partialTick) {
        Spectrum map = spectrum();
        if (map.isEmpty()) {
            return null;
        }
        long now = Util.m_137550_();
        // Holding a slot also keeps it from being handed over. Between repaints the last picture
        // is reused, so frame rate above about 30 Hz adds no painting cost.
        Slot slot = slotFor(entity.m_20148_(), map, now);
        if (slot == null) {
            return null;
        }
        slot.lastUsed = now;

        // repaint at most every REPAINT_MS
        if (now - slot.paintedAt >= REPAINT_MS) {
            NativeImage pixels = slot.texture.m_117991_();
            if (pixels == null) {
                return null;
            }
            paint(pixels, map, entity, partialTick);
            slot.texture.m_117985_();
            slot.paintedAt = now;
        }
        return slot.renderType;
    }

    /**
     * The map's painted texels, for {@link LitModel}. Null when the map is missing.
     */
    public static LitModel.Texels texels() {
        Spectrum map = spectrum();
        if (map.isEmpty()) {
            return null;
        }
        LitModel.Texels texels = new LitModel.Texels(map.width(), map.height());
        for (Texel texel : map.texels()) {
            texels.set(texel.x(), texel.y());
        }
        return texels;
    }

    /**
     * Drops the slots and the loaded map, so the map is read again on next use.
     */
    public static void reload() {
        // The base image is closed here because it lives as long as the loaded map.
        if (spectrum != null && spectrum.base() != null) {
            spectrum.base().close();
        }
        spectrum = null;
        releaseTextures();
    }

    public static void clear() {
        releaseTextures();
    }

    // ---- the paint ----------------------------------------------------------------------------------------

    private static void paint(NativeImage image, Spectrum map, LivingEntity entity, float partialTick) {
        // start from the glow texture as it ships, or from transparent
        if (map.base() != null) {
            image.m_85054_(map.base());
        } else {
            image.m_84997_(0, 0, image.m_84982_(), image.m_85084_(), 0x00000000);
        }

        // offset by the bearer, so capes do not animate in step
        long gameTime = entity.m_9236_().m_46467_() + Math.floorMod(entity.m_20148_().hashCode(), 7919);
        float drift = phase(gameTime, DRIFT_TICKS, partialTick) * 6.2831855F;
        float wave = run(gameTime, WAVE_TICKS, WAVE_RUN_TICKS, partialTick);
        float glint = run(gameTime, GLINT_TICKS, GLINT_RUN_TICKS, partialTick);

        double sinceReflect = PrismOfRetributionClientState.sinceReflect(entity, partialTick);
        double sinceVerdict = PrismOfRetributionClientState.sinceVerdict(entity, partialTick);
        boolean reflecting = sinceReflect >= 0.0D && sinceReflect < REFLECT_TICKS;
        // The ring goes from 1 at the reflect to 0 four ticks later, then negative. The fade goes
        // from 1 to 0 over nine ticks.
        float ring = reflecting ? 1.0F - (float) sinceReflect / REFLECT_CLOSE_TICKS : 0.0F;
        float ringFade = reflecting ? 1.0F - (float) sinceReflect / REFLECT_TICKS : 0.0F;
        float gold = sinceVerdict >= 0.0D && sinceVerdict < VERDICT_TICKS
                ? (float) Math.min(1.0D, 1.2D * Math.min(1.0D, sinceVerdict) * Math.exp(-sinceVerdict / VERDICT_SPAN))
                : 0.0F;

        float[] rgb = new float[3];
        float[] core = new float[3];
        for (Texel texel : map.texels()) {
            boolean ledge = texel.face() == LEDGE;
            // The drift moves each texel up or down the ramp by up to 0.07. Faces are offset in
            // phase, so neighbouring faces shift colour at different moments.
            float down = texel.down() + DRIFT * Mth.m_14031_(drift + texel.face() * FACE_STEP);
            ramp(SPECTRUM, down, rgb);
            ramp(CORE, down, core);

            float inward = 1.0F - texel.across();
            // Inward is 1 at the middle of a face. Its square concentrates the core blend there,
            // giving 0.75 at the middle and 0 at the edge, while the ledge gets a flat 0.25.
            float depth = ledge ? LEDGE_CORE : CORE_STRENGTH * inward * inward;

            float value = VALUE;
            // NaN means the pulse is waiting between runs, so it adds nothing.
            if (!Float.isNaN(wave)) {
                value += WAVE_GAIN * bell((down - wave) / WAVE_WIDTH);
            }
            float highlight = 0.0F;
            if (!ledge && !Float.isNaN(glint)) {
                // Subtracting 0.3 × across tilts the glint's line, so it reaches the outer side of
                // a face later than the middle.
                highlight += GLINT_GAIN * bell((down - GLINT_BEND * texel.across() - glint) / GLINT_WIDTH);
            }
            if (reflecting) {
                highlight += ringFade * bell((texel.across() - ring) / REFLECT_WIDTH);
            }
            if (gold > 0.0F) {
                highlight += gold * inward * inward * inward;
            }

            // Highlight is added after scaling by value, so flashes push toward white, and channel
            // clamps the result to 0 to 255.
            int red = channel((Mth.m_14179_(depth, rgb[0], core[0]) * value) + highlight);
            int green = channel((Mth.m_14179_(depth, rgb[1], core[1]) * value) + highlight);
            int blue = channel((Mth.m_14179_(depth, rgb[2], core[2]) * value) + highlight);
            // NativeImage is ABGR
            image.m_84988_(texel.x(), texel.y(), 0xFF000000 | (blue << 16) | (green << 8) | red);
        }
    }

    /**
     * @param period must exceed {@code run} so the pulse has somewhere to wait
     * @return the pulse's position, from -0.3 to 1.3 over the run, or {@code NaN} between pulses
     */
    private static float run(long gameTime, int period, float run, float partialTick) {
        // The result is a fraction of the period. It is NaN once the run is over, so callers check
        // with isNaN rather than a range.
        float since = (gameTime % period) + partialTick;
        if (since >= run) {
            return Float.NaN;
        }
        return -0.30F + 1.60F * since / run;
    }

    private static float phase(long gameTime, int period, float partialTick) {
        return ((gameTime % period) + partialTick) / period;
    }

    private static void ramp(float[][] stops, float at, float[] out) {
        float t = Mth.m_14036_(at, stops[0][0], stops[stops.length - 1][0]);
        int k = 0;
        // The down position is clamped first, so k stops at the last pair of stops. Two stops with
        // the same position give f = 0 instead of dividing by zero.
        while (k < stops.length - 2 && t > stops[k + 1][0]) {
            k++;
        }
        float span = stops[k + 1][0] - stops[k][0];
        float f = span <= 0.0F ? 0.0F : (t - stops[k][0]) / span;
        for (int c = 0; c < 3; c++) {
            out[c] = Mth.m_14179_(f, stops[k][c + 1], stops[k + 1][c + 1]);
        }
    }

    private static float bell(float x) {
        return (float) Math.exp(-x * x);
    }

    private static int channel(float value) {
        return Mth.m_14045_((int) (value * 255.0F + 0.5F), 0, 255);
    }

    // ---- the slots ----------------------------------------------------------------------------------------

    private static Slot slotFor(UUID owner, Spectrum map, long now) {
        Slot slot = BY_OWNER.get(owner);
        if (slot != null) {
            return slot;
        }
        for (Slot candidate : SLOTS) {
            // A free slot is taken first, or else the first one left unused for over five seconds.
            // Its previous owner is unmapped, and it is marked for an immediate repaint.
            if (candidate.owner == null || now - candidate.lastUsed > UNUSED_MS) {
                if (candidate.owner != null) {
                    BY_OWNER.remove(candidate.owner);
                }
                candidate.owner = owner;
                candidate.paintedAt = Long.MIN_VALUE / 4;
                BY_OWNER.put(owner, candidate);
                return candidate;
            }
        }
        // A ninth bearer gets null until a slot frees up.
        if (SLOTS.size() >= POOL) {
            return null;
        }
        slot = new Slot(SLOTS.size(), map.width(), map.height());
        slot.owner = owner;
        SLOTS.add(slot);
        BY_OWNER.put(owner, slot);
        return slot;
    }

    // ---- the map ------------------------------------------------------------------------------------------

    private static Spectrum spectrum() {
        // A missing or unreadable map is cached as EMPTY, so it is not looked up again until
        // reload.
        if (spectrum == null) {
            spectrum = load();
        }
        return spectrum;
    }

    private static Spectrum load() {
        Minecraft minecraft = Minecraft.m_91087_();
        Optional<Resource> resource = minecraft.m_91098_().m_213713_(MAP);
        if (resource.isEmpty()) {
            return Spectrum.EMPTY;
        }

        try (InputStream stream = resource.get().m_215507_();
             NativeImage image = NativeImage.m_85058_(stream)) {
            List<Texel> texels = new ArrayList<>();

            for (int y = 0; y < image.m_85084_(); y++) {
                for (int x = 0; x < image.m_84982_(); x++) {
                    int pixel = image.m_84985_(x, y);
                    if ((pixel >>> 24) == 0) {
                        continue;
                    }

                    // ABGR: green holds the face index, red the position down the ramp, blue the position across
                    int face = Math.round(((pixel >>> 8) & 0xFF) / (float) FACE_SCALE);
                    if (face < 1 || face > LEDGE) {
                        continue;
                    }
                    texels.add(new Texel(x, y, (pixel & 0xFF) / 255.0F, face, ((pixel >>> 16) & 0xFF) / 255.0F));
                }
            }

            return new Spectrum(image.m_84982_(), image.m_85084_(), texels.toArray(new Texel[0]),
                    base(minecraft, image.m_84982_(), image.m_85084_()));
        } catch (IOException e) {
            MARRelicsMod.LOGGER.warn("Could not read the Prism of Retribution's spectrum map", e);
            return Spectrum.EMPTY;
        }
    }

    /**
     * The glow texture as it ships, if it has the map's size; null otherwise.
     */
    private static NativeImage base(Minecraft minecraft, int width, int height) {
        Optional<Resource> resource = minecraft.m_91098_().m_213713_(PrismOfRetributionVisuals.GLOW_TEXTURE);
        if (resource.isEmpty()) {
            return null;
        }
        try (InputStream stream = resource.get().m_215507_()) {
            NativeImage image = NativeImage.m_85058_(stream);
            // The base is copied pixel for pixel onto each slot, so its size must match the map's.
            if (image.m_84982_() != width || image.m_85084_() != height) {
                // a texture of another size would not line up with the map, so it is dropped
                image.close();
                return null;
            }
            return image;
        } catch (IOException e) {
            MARRelicsMod.LOGGER.warn("Could not read the Prism of Retribution's glow texture", e);
            return null;
        }
    }

    /**
     * Unregistering frees the GPU textures. The next use then builds new slots from index 0,
     * reusing the same locations.
     */
    private static void releaseTextures() {
        for (Slot slot : SLOTS) {
            slot.release();
        }
        SLOTS.clear();
        BY_OWNER.clear();
    }
}
