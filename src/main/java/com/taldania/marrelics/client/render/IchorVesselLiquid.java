package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.taldania.marrelics.MARRelicsMod;
import com.taldania.marrelics.client.IchorVesselClientState;
import com.taldania.marrelics.client.model.IchorVesselModel;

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
 * The Vessel of Ichor's liquid, painted into a per-owner dynamic texture.
 * It sloshes in the actual hourglass: the surface is solved from the fill,
 * tilted by the slope and rippled by unrest, absorbing and the ascension
 * burn.
 * <p>
 * The event moments are painted here, each keyed to the look's event
 * stamps and gated by age:
 * <ul>
 *     <li>The spend: a bright band sinking below the surface.</li>
 *     <li>The save: a white crack along the borders of fixed cells that
 *     spreads from the glass wall and closes once the grace runs out.</li>
 *     <li>The gather: a glint climbing from the bottom.</li>
 * </ul>
 * A shimmer sweeps around the glass for 30 of every 100 ticks.
 */
public final class IchorVesselLiquid {
    private static final ResourceLocation MAP =
            new ResourceLocation("marrelics", "textures/entity/ichor_vessel_liquid.png");

    // The palette.
    private static final float[] DEEP = rgb(0x7A4A08);
    private static final float[] GOLD = rgb(0xDEA818);
    private static final float[] BRIGHT = rgb(0xF7C623);
    private static final float[] CORE = rgb(0xFFF3C8);
    private static final float[] PALE = rgb(0xFEFAA4);
    private static final float[] EMBER = rgb(0xFF8A24);
    private static final float[] RECOIL = rgb(0x8E1A10);
    private static final float[] WHITE = {1.0f, 1.0f, 1.0f};

    // Dynamics.
    private static final float VALUE = 0.78f;
    private static final float BEAT_GAIN = 0.32f;
    private static final float ABSORBING_GAIN = 0.12f;
    private static final float CORE_STRENGTH = 0.55f;
    private static final float CORE_AT = 0.5f;
    private static final float CORE_WIDTH = 0.34f;
    private static final float LEDGE_MIDDLE = 0.40f;
    private static final float SURFACE_BAND = 0.45f;
    private static final float MENISCUS = 0.12f;
    private static final float FILM = 0.60f;
    private static final float FILM_GAIN = 0.30f;
    private static final float RIPPLE_REST = 0.03f;
    private static final float RIPPLE_UNREST = 0.22f;
    private static final float RIPPLE_TREMBLE = 0.07f;
    private static final float RIPPLE_BURN = 0.30f;
    private static final float WAVE_NUMBER = 2.2f;
    private static final int WAVE_TICKS = 12;
    private static final int WAVE_TURN_TICKS = 400;
    private static final int SHIMMER_TICKS = 100;
    private static final float SHIMMER_RUN = 30f;
    private static final float SHIMMER_WIDTH = 0.50f;
    private static final float SHIMMER_GAIN = 0.30f;
    private static final float SPEND_TICKS = 11f;
    private static final float SPEND_SINK = 0.50f;
    private static final float SPEND_WIDTH = 0.32f;
    private static final float GATHER_TICKS = 16f;
    private static final float GATHER_CLIMB = 0.30f;
    private static final float GATHER_WIDTH = 0.35f;
    private static final float BURN_TICKS = 14f;
    private static final float EMBER_HEIGHT = 1.0f;
    private static final int EMBER_TICKS = 40;
    private static final int STREAK_TICKS = 30;
    private static final int STREAK_TURN_TICKS = 600;
    private static final float CRACK_WIDTH = 0.13f;
    private static final float CRACK_SPREAD = 1.4f;
    private static final float CRACK_CLOSE_TICKS = 16f;
    private static final float SAVE_FLASH_TICKS = 3f;
    private static final int CRACK_SEEDS = 11;
    private static final float CRACK_WALL = 0.97f;

    // The surface level is found by bisection over columns of the glass
    // volume, so every texel's height above it is real.
    private static final int SURFACE_GRID = 24;
    private static final int SURFACE_STEPS = 24;
    private static final float RIPPLE_FULL = 0.9f;

    // The slot pool.
    private static final int POOL = 8;
    private static final long UNUSED_MS = 5000;

    /** Repaint throttle, about 30 Hz. */
    private static final long REPAINT_MS = 33;

    private static final float DARK = 2f / 255f;

    // =====================================================================
    // Types
    // =====================================================================

    private record Texel(int x, int y, float dx, float dz, float h, float angle, float ring,
                         float middle, float crack, float reach) {}

    private record Liquid(int width, int height, Texel[] texels, int x0, int y0, int x1, int y1) {
        static final Liquid EMPTY = new Liquid(0, 0, new Texel[0], 0, 0, 0, 0);

        boolean isEmpty() {
            return texels.length == 0;
        }
    }

    private static final class Slot {
        final DynamicTexture texture;
        final ResourceLocation location;
        final RenderType renderType;
        UUID owner;
        long lastUsed;
        /**
         * A far-past paint time makes the first frame's now - paintedAt exceed REPAINT_MS without
         * overflowing. Long.MIN_VALUE itself would wrap the subtraction.
         */
        long paintedAt = Long.MIN_VALUE / 4;
        boolean uploaded;

        Slot(int index, int width, int height) {
            this.texture = new DynamicTexture(width, height, true);
            this.texture.m_117960_(false, false);
            this.location = new ResourceLocation("marrelics",
                    "dynamic/ichor_vessel_liquid/" + index);
            Minecraft.m_91087_().m_91097_().m_118495_(this.location, this.texture);
            this.renderType = IllusionCapeGlowRenderType.glow(this.location);
        }

        void release() {
            Minecraft.m_91087_().m_91097_().m_118513_(this.location);
        }
    }

    private static final Map<UUID, Slot> BY_OWNER = new HashMap<>();
    private static final List<Slot> SLOTS = new ArrayList<>();

    private static Liquid liquid;
    private static float[][][] columns;

    private IchorVesselLiquid() {}

    // =====================================================================
    // Frame entry points
    // =====================================================================

    /**
     * Paint this vessel's texture for the frame and return its render type,
     * or {@code null} when it cannot be painted (no map, no slot, no pixels).
     * Repaints only when the throttle allows — the returned render type
     * always samples whatever is in the texture.
     */
    public static RenderType renderType(LivingEntity entity, IchorVesselClientState.Look look) {
        Liquid liquid = liquid();
        if (liquid.isEmpty()) {
            return null;
        }
        long now = Util.m_137550_();
        Slot slot = slotFor(entity.m_20148_(), liquid, now);
        if (slot == null) {
            return null;
        }
        // lastUsed is stamped on every frame, painted or not, so a visible owner's slot never
        // looks stale.
        slot.lastUsed = now;
        // Painting is throttled per slot at 33 ms. Between repaints the texture keeps its last
        // image, so the render type is returned either way.
        if (now - slot.paintedAt >= REPAINT_MS) {
            NativeImage image = slot.texture.m_117991_();
            if (image == null) {
                return null;
            }
            paint(image, liquid, look);
            // The first upload sends the whole texture. Later frames send only the liquid's
            // bounding box, since texels outside it are never written.
            if (slot.uploaded) {
                slot.texture.m_117966_();
                image.m_85013_(0, liquid.x0(), liquid.y0(),
                        liquid.x0(), liquid.y0(),
                        liquid.x1() - liquid.x0(), liquid.y1() - liquid.y0(),
                        false, false, false, false);
            } else {
                slot.texture.m_117985_();
                slot.uploaded = true;
            }
            slot.paintedAt = now;
        }
        return slot.renderType;
    }

    /**
     * The liquid area as a model-side map, or {@code null} when there is
     * no map.
     */
    public static LitModel.Texels texels() {
        Liquid liquid = liquid();
        if (liquid.isEmpty()) {
            return null;
        }
        LitModel.Texels texels = new LitModel.Texels(liquid.width(), liquid.height());
        for (Texel texel : liquid.texels()) {
            texels.set(texel.x(), texel.y());
        }
        return texels;
    }

    /**
     * The surface height above the column origin where pouring {@code fill}
     * volume fractions of the glass will settle it. The tilt can push the
     * level past the glass, so the search range follows the tilt; a fill at
     * 1 always reaches the ceiling.
     */
    public static float surfaceFor(float fill, float slopeX, float slopeZ) {
        float[][][] columns = columns();
        float glass = 2.25f;
        // The tilted surface moves by slope times offset. The farthest column is at most widest()
        // out on each axis, so this bounds how far the level must reach past the glass.
        float tilt = (Math.abs(slopeX) + Math.abs(slopeZ)) * widest();
        // The 0.01 margin keeps the search range strictly past the glass, so fill 0 and 1 clear
        // the bottom and ceiling even at the edges.
        float low = -tilt - 0.01f;
        float high = glass + tilt + 0.01f;
        if (fill <= 0f) {
            return low;
        }
        if (fill >= 1f) {
            return high;
        }
        // The target is a fraction of the untilted full volume. Tilting doesn't change capacity,
        // so volumeBelow at the top level with zero slope is the whole glass.
        double target = fill * volumeBelow(columns, high, 0f, 0f);
        // Bisection keeps the invariant volumeBelow(low) < target <= volumeBelow(high). Each of
        // the 24 steps halves the range, so about 2.3 + 2·tilt wide ends under a millionth of a
        // unit.
        for (int step = 0; step < SURFACE_STEPS; step++) {
            float mid = (low + high) / 2f;
            if (volumeBelow(columns, mid, slopeX, slopeZ) < target) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return (low + high) / 2f;
    }

    private static double volumeBelow(float[][][] columns, float level, float slopeX, float slopeZ) {
        float[][] layers = IchorVesselModel.GLASS_LAYERS;
        double volume = 0.0;
        float base = 0.0f;
        for (int layer = 0; layer < layers.length; layer++) {
            float height = layers[layer][0] - layers[layer][1];
            for (float[] column : columns[layer]) {
                float depth = level + slopeX * column[0] + slopeZ * column[1] - base;
                volume += column[2] * Mth.m_14036_(depth, 0f, height);
            }
            base += height;
        }
        return volume;
    }

    private static float[][][] columns() {
        // The column grid is built once and cached; reload() doesn't clear it, so it keeps the
        // glass layers seen on first use.
        if (columns != null) {
            return columns;
        }
        float[][] layers = IchorVesselModel.GLASS_LAYERS;
        float half = widest();
        // For example, a widest half of 1.2 gives cells of 2.4 / 24 = 0.1, each weighing 0.01 in
        // volume.
        float cell = 2f * half / SURFACE_GRID;
        float[][][] grid = new float[layers.length][][];
        for (int layer = 0; layer < layers.length; layer++) {
            float across = layers[layer][2] / 2f;
            List<float[]> cells = new ArrayList<>();
            for (int i = 0; i < SURFACE_GRID; i++) {
                for (int j = 0; j < SURFACE_GRID; j++) {
                    float x = -half + (i + 0.5f) * cell;
                    float z = -half + (j + 0.5f) * cell;
                    // A cell is kept only inside the octagon: within the half-width on both axes
                    // and within the diagonal cut. The cut |x|+|z| <= across·√2 is the 45° faces.
                    if (Math.abs(x) <= across && Math.abs(z) <= across
                            && Math.abs(x) + Math.abs(z) <= across * Mth.f_13994_) {
                        cells.add(new float[] {x, z, cell * cell});
                    }
                }
            }
            grid[layer] = cells.toArray(new float[0][]);
        }
        columns = grid;
        return grid;
    }

    private static float widest() {
        float half = 0f;
        for (float[] layer : IchorVesselModel.GLASS_LAYERS) {
            half = Math.max(half, layer[2] / 2f);
        }
        return half;
    }

    /** Forget the parsed map and release the slots. */
    public static void reload() {
        // Dropping the parsed map makes the next frame reread it. Slots are released too, since
        // their size came from the old map.
        liquid = null;
        releaseTextures();
    }

    /** Release the slots. */
    public static void clear() {
        releaseTextures();
    }

    // =====================================================================
    // Painting
    // =====================================================================

    private static void paint(NativeImage image, Liquid liquid, IchorVesselClientState.Look look) {
        long clock = look.gameTime() + look.phase();
        float partial = look.partialTicks();

        float surface = surfaceFor(look.fill(), look.slopeX(), look.slopeZ());
        boolean water = look.fill() > 0.002f;

        // Surface ripple: calm in the glass, unrest trembling, burn seething.
        float unrest = Math.min(1f, look.unrest() / 3f);
        double sinceAscended = look.sinceAscended();
        // The burn runs 1 → 0 over 14 ticks after ascending. A negative sinceAscended means there's no
        // ascension to show.
        float burn = sinceAscended >= 0 && sinceAscended < BURN_TICKS ? 1f - (float) sinceAscended / BURN_TICKS : 0f;
        float agitation = RIPPLE_REST + RIPPLE_UNREST * unrest
                + (look.absorbing() ? RIPPLE_TREMBLE : 0f) + RIPPLE_BURN * burn;
        // A nearly full vessel has no room to ripple.
        agitation *= Mth.m_14036_((1f - look.fill()) / (1f - RIPPLE_FULL), 0f, 1f);

        float wavePhase = phase(clock, WAVE_TICKS, partial) * (float) (Math.PI * 2);
        float turn = phase(clock, WAVE_TURN_TICKS, partial) * (float) (Math.PI * 2);
        float ux = Mth.m_14089_(turn);
        float uz = Mth.m_14031_(turn);

        float value = VALUE * (1f + BEAT_GAIN * look.beat() + (look.absorbing() ? ABSORBING_GAIN : 0f));

        float shimmerAt = Math.floorMod(clock, SHIMMER_TICKS) + partial;
        boolean shimmering = shimmerAt < SHIMMER_RUN;
        float shimmerAngle = -(float) Math.PI + (float) (Math.PI * 2) * shimmerAt / SHIMMER_RUN;

        double sinceSpent = look.sinceSpent();
        boolean spending = sinceSpent >= 0 && sinceSpent < SPEND_TICKS;
        float spendFade = spending
                ? (1f - (float) sinceSpent / SPEND_TICKS) * Math.max(0.35f, look.spent()) : 0f;
        float spendDepth = 0.2f + SPEND_SINK * (float) sinceSpent;

        double sinceGathered = look.sinceGathered();
        boolean gathering = sinceGathered >= 0 && sinceGathered < GATHER_TICKS;
        float gatherFade = gathering ? 1f - (float) sinceGathered / GATHER_TICKS : 0f;
        float gatherAt = GATHER_CLIMB * (float) sinceGathered;

        boolean eventing = look.window() > 0;
        float emberPhase = phase(clock, EMBER_TICKS, partial) * (float) (Math.PI * 2);
        float streakTurn = phase(clock, STREAK_TURN_TICKS, partial) * (float) (Math.PI * 2);
        float rise = 2.25f;

        double afterSave = look.sinceSaved();
        boolean inAfterglow = afterSave >= 0 && afterSave < 2400.0;
        float crackAlpha = 0f;
        float reach = 0f;
        float flash = 0f;
        float whiteness = 0f;
        if (inAfterglow) {
            double dying = -look.grace();
            // While grace remains (dying <= 0) the crack settles from 1 toward 0.8. Once grace is
            // negative it fades out over 16 ticks of overrun.
            crackAlpha = dying <= 0
                    ? (float) (0.8 + 0.2 * Math.exp(-afterSave / 3.0))
                    : (float) Math.max(0.0, 1.0 - dying / CRACK_CLOSE_TICKS);
            // The crack spreads at 1.4 units a tick from 0.6 around the blow point, drawing only
            // texels closer to it than reach.
            reach = 0.6f + CRACK_SPREAD * (float) afterSave;
            flash = afterSave < SAVE_FLASH_TICKS ? 1f - (float) afterSave / SAVE_FLASH_TICKS : 0f;
            whiteness = (float) Math.min(1.0, afterSave / 12.0);
        }

        // Recoil is suppressed while the event window is open and pulses with the beat.
        float recoil = look.recoil() > 0 && look.window() <= 0 ? 0.07f + 0.22f * look.beat() : 0f;

        // How wet the glass is above the surface.
        float wetness = look.wetness();

        // Bubbles packed as angle, height and radius triples.
        float[] bubbles = look.bubbles();

        float[] color = new float[3];
        for (Texel texel : liquid.texels()) {
            float r = 0f;
            float g = 0f;
            float b = 0f;

            float level = surface + look.slopeX() * texel.dx() + look.slopeZ() * texel.dz();
            if (water) {
                float wave = (texel.dx() * ux + texel.dz() * uz) * WAVE_NUMBER;
                level += agitation * Mth.m_14031_(wave - wavePhase);
            }

            float belowSurface = level - texel.h(); // world units under the surface
            if (water && belowSurface > 0f) {
                // The deep tone up from the bottom, the brighter gold
                // climbing to the surface.
                float fraction = texel.h() / Math.max(level, 0.05f);
                mix(DEEP, GOLD, smooth(fraction * 1.6f), color);
                blend(color, BRIGHT, smooth((fraction - 0.5f) * 2f));

                // The spine.
                float core = CORE_STRENGTH * texel.middle()
                        * bell((fraction - CORE_AT) / CORE_WIDTH);
                blend(color, CORE, core);

                // The shimmer sweeping around the glass.
                float specular = value;
                if (shimmering) {
                    specular += SHIMMER_GAIN * bell(arc(texel.angle(), shimmerAngle) / SHIMMER_WIDTH);
                }
                if (burn > 0f) {
                    // The ascension burn brightens and whitens the liquid.
                    specular *= 1f + 1.1f * burn;
                    blend(color, WHITE, 0.55f * burn);
                }

                r = color[0] * specular;
                g = color[1] * specular;
                b = color[2] * specular;

                // A bright band just under the surface, and the meniscus
                // right at it.
                float below = 0f;
                if (belowSurface < SURFACE_BAND) {
                    below += SURFACE_BAND * (1f - belowSurface / SURFACE_BAND) * value;
                }
                if (belowSurface < MENISCUS) {
                    below += 0.55f;
                }

                // The spend: a bright band sinking below the surface.
                if (spending) {
                    below += 0.9f * spendFade * bell((belowSurface - spendDepth) / SPEND_WIDTH);
                }

                // The rising bubbles: a disc around each.
                for (int bubble = 0; bubble + 2 < bubbles.length; bubble += 3) {
                    // Angular distance is scaled by the texel's ring radius, so the disc is round
                    // in world units, not in angle.
                    float da = arc(texel.angle(), bubbles[bubble]) * texel.ring();
                    float dr = texel.h() - bubbles[bubble + 1];
                    if (da * da + dr * dr < bubbles[bubble + 2] * bubbles[bubble + 2]) {
                        below += 0.6f;
                    }
                }

                r += PALE[0] * below;
                g += PALE[1] * below;
                b += PALE[2] * below;

                // The gather: a glint climbing up from the bottom.
                if (gathering) {
                    float bloom = CORE_STRENGTH * gatherFade
                            * bell((texel.h() - gatherAt) / GATHER_WIDTH);
                    r += CORE[0] * bloom;
                    g += CORE[1] * bloom;
                    b += CORE[2] * bloom;
                }
            } else if (water && belowSurface > -FILM && wetness > 0.01f) {
                // The wet film left on the glass above the surface, fading
                // out FILM above it.
                float film = FILM_GAIN * wetness * (1f + belowSurface / FILM);
                r += GOLD[0] * film;
                g += GOLD[1] * film;
                b += GOLD[2] * film;
            }

            // While the window is open, embers flicker at the bottom and
            // streaks climb the glass, even in an empty vessel.
            if (eventing) {
                if (texel.h() < EMBER_HEIGHT) {
                    float flicker = 0.5f + 0.5f * Mth.m_14031_(emberPhase + texel.angle() * 3f + texel.h() * 4f);
                    float ember = (0.28f + 0.16f * flicker) * (1f - texel.h() / EMBER_HEIGHT);
                    r += EMBER[0] * ember;
                    g += EMBER[1] * ember;
                    b += EMBER[2] * ember;
                }
                for (int streak = 0; streak < 3; streak++) {
                    // Each streak is offset 13 ticks in time and 2.1 radians in angle, so the
                    // three don't move together.
                    float slip = rise * phase(clock + streak * 13L, STREAK_TICKS, partial);
                    float start = streakTurn + streak * 2.1f;
                    float da = arc(texel.angle(), start) * texel.ring();
                    float sparkle = 0.3f * bell(da / 0.22f) * bell((texel.h() - slip) / 0.28f);
                    r += PALE[0] * sparkle;
                    g += PALE[1] * sparkle;
                    b += PALE[2] * sparkle;
                }
            }

            // The crack: the borders between the seeds' cells, spreading out
            // from the blow point.
            if (crackAlpha > 0f && texel.crack() < CRACK_WIDTH && texel.reach() < reach) {
                float line = 0.6f + 0.4f * (1f - texel.crack() / CRACK_WIDTH);
                mix(WHITE, PALE, whiteness, color);
                r += color[0] * crackAlpha * line;
                g += color[1] * crackAlpha * line;
                b += color[2] * crackAlpha * line;
            }

            // The save flashes everything white.
            if (flash > 0f) {
                r += 0.6f * flash;
                g += 0.6f * flash;
                b += 0.6f * flash;
            }

            // Recoil tints the whole liquid area.
            if (recoil > 0f) {
                r += RECOIL[0] * recoil;
                g += RECOIL[1] * recoil;
                b += RECOIL[2] * recoil;
            }

            write(image, texel.x(), texel.y(), r, g, b);
        }
    }

    private static void write(NativeImage image, int x, int y, float r, float g, float b) {
        // Near-black texels are written fully transparent, so the glow render type doesn't draw
        // dark fringes.
        if (r < DARK && g < DARK && b < DARK) {
            image.m_84988_(x, y, 0); // fully transparent
            return;
        }
        // Packed as ABGR, the NativeImage pixel order: red in the low byte.
        image.m_84988_(x, y, 0xFF000000 | channel(b) << 16 | channel(g) << 8 | channel(r));
    }

    private static float phase(long clock, int period, float partial) {
        return (Math.floorMod(clock, period) + partial) / period;
    }

    private static float arc(float a, float b) {
        // Java's % keeps the sign of the dividend. The result is folded into [-π, π] before the
        // absolute value, giving the shortest angle between a and b, in [0, π].
        float diff = (a - b) % (float) (Math.PI * 2);
        if (diff > (float) Math.PI) {
            diff -= (float) (Math.PI * 2);
        } else if (diff < -(float) Math.PI) {
            diff += (float) (Math.PI * 2);
        }
        return Math.abs(diff);
    }

    private static void mix(float[] a, float[] b, float t, float[] out) {
        for (int i = 0; i < 3; i++) {
            out[i] = Mth.m_14179_(t, a[i], b[i]);
        }
    }

    private static void blend(float[] target, float[] source, float t) {
        for (int i = 0; i < 3; i++) {
            target[i] = Mth.m_14179_(t, target[i], source[i]);
        }
    }

    private static float smooth(float t) {
        t = Mth.m_14036_(t, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    private static float bell(float x) {
        // Past |x| = 3.5 the Gaussian is below 5e-6, so it is cut to 0 to skip the exp.
        return x > 3.5f || x < -3.5f ? 0f : (float) Math.exp(-x * x);
    }

    private static int channel(float value) {
        // Rounds to the nearest level and clamps, since additive terms can push a channel well
        // past 1.
        return Mth.m_14045_((int) (value * 255f + 0.5f), 0, 255);
    }

    private static float[] rgb(int hex) {
        return new float[] {(hex >> 16 & 255) / 255f, (hex >> 8 & 255) / 255f, (hex & 255) / 255f};
    }

    /** Area of a regular octagon of the given width across its flats. */
    private static double area(float across) {
        return 2.0 * (Math.sqrt(2.0) - 1.0) * across * across;
    }

    /** The glass apothem at a height above the column origin. */
    private static float apothem(float y) {
        float base = 0f;
        float[][] layers = IchorVesselModel.GLASS_LAYERS;
        for (float[] layer : layers) {
            base += layer[0] - layer[1];
            // The 0.001 tolerance keeps a height exactly at a layer's top in that layer despite
            // float error. Heights above every layer get the last layer's half-width.
            if (y <= base + 0.001f) {
                return layer[2] / 2f;
            }
        }
        return layers.length == 0 ? 0f : layers[layers.length - 1][2] / 2f;
    }

    // =====================================================================
    // The slot pool and the map
    // =====================================================================

    /** The owner's slot, claiming a free or stale one, or null when every
     * slot is held by a fresher owner and the pool is full. */
    private static Slot slotFor(UUID owner, Liquid liquid, long now) {
        Slot slot = BY_OWNER.get(owner);
        if (slot != null) {
            return slot;
        }
        for (Slot candidate : SLOTS) {
            // A slot is free when it has no owner or hasn't been drawn for over 5 s. The stale
            // owner's map entry is dropped so it can't keep pointing at a slot now held by someone
            // else.
            if (candidate.owner == null || now - candidate.lastUsed > UNUSED_MS) {
                if (candidate.owner != null) {
                    BY_OWNER.remove(candidate.owner);
                }
                candidate.owner = owner;
                // A reclaimed slot gets a stale paint time, so the new owner's liquid is painted
                // at once, not after the old owner's throttle.
                candidate.paintedAt = Long.MIN_VALUE / 4;
                BY_OWNER.put(owner, candidate);
                return candidate;
            }
        }
        // At most 8 slots exist. Past that, with no stale slot, the entity gets no texture this
        // frame.
        if (SLOTS.size() >= POOL) {
            return null;
        }
        // The slot index names its texture location, so indices must stay unique while slots live.
        // releaseTextures clears the list, so numbering restarts together with freshly registered
        // names.
        slot = new Slot(SLOTS.size(), liquid.width(), liquid.height());
        slot.owner = owner;
        SLOTS.add(slot);
        BY_OWNER.put(owner, slot);
        return slot;
    }

    private static Liquid liquid() {
        if (liquid == null) {
            liquid = load();
        }
        return liquid;
    }

    private static Liquid load() {
        Minecraft minecraft = Minecraft.m_91087_();
        Optional<Resource> resource = minecraft.m_91098_().m_213713_(MAP);
        if (resource.isEmpty()) {
            return Liquid.EMPTY;
        }
        float top = 2.25f;
        float widest = 0f;
        for (float[] layer : IchorVesselModel.GLASS_LAYERS) {
            widest = Math.max(widest, layer[2] / 2f);
        }

        // Crack seeds on the glass wall, spread by the golden angle and
        // stepped in height.
        float[][] seeds = new float[CRACK_SEEDS][];
        for (int seed = 0; seed < CRACK_SEEDS; seed++) {
            // 2.39996 radians is the golden angle. Heights step by the golden ratio's fraction mod
            // 1, plus 0.21, so the 11 seeds don't line up in angle or height.
            double phi = seed * 2.39996; // golden angle
            float height = (float) (((seed * 0.6180339 + 0.21) % 1.0) * top);
            seeds[seed] = new float[] {
                    (float) (CRACK_WALL * widest * Math.cos(phi)), height,
                    (float) (CRACK_WALL * widest * Math.sin(phi))
            };
        }
        float[] blowHole = {0f, top / 2f, widest};

        try (InputStream stream = resource.get().m_215507_();
             NativeImage image = NativeImage.m_85058_(stream)) {
            List<Texel> texels = new ArrayList<>();
            for (int y = 0; y < image.m_85084_(); y++) {
                for (int x = 0; x < image.m_84982_(); x++) {
                    int argb = image.m_84985_(x, y);
                    // Fully transparent map pixels aren't liquid. Every other pixel encodes its
                    // place: blue is height (0–255 to 0–2.25), green is x and red is z (0–255 to
                    // -1.65..1.65).
                    if (argb >>> 24 == 0) {
                        continue;
                    }
                    float h = (argb >>> 16 & 255) / 255f * top;
                    // For example, a green of 128 gives dx = -1.65 + 3.30·128/255 ≈ 0.006, about
                    // the centre.
                    float dx = -1.65f + 3.30f * (argb >>> 8 & 255) / 255f;
                    float dz = -1.65f + 3.30f * (argb & 255) / 255f;
                    float angle = (float) Math.atan2(dz, dx);
                    // Texels well inside the glass get the ledge's flat
                    // middle; those at the wall fade from each face's
                    // centre towards the octagon's corners.
                    float width = apothem(h);
                    float ring = Mth.m_14116_(dx * dx + dz * dz);
                    float middle;
                    if (ring < width - 0.07f) {
                        middle = LEDGE_MIDDLE;
                    } else {
                        double sector = Math.PI / 4;
                        // Faces of the octagon sit every 45°. The tangent of the offset from the
                        // nearest face, over tan(22.5°), is 0 at a face centre and 1 at a corner.
                        // So middle runs from 1 down to 0.
                        double nearest = Math.round(angle / sector) * sector;
                        double offset = Math.abs(Math.tan(angle - nearest))
                                / Math.tan(Math.PI / 8);
                        offset = Math.min(1.0, offset);
                        middle = (float) (1.0 - offset * offset);
                    }

                    // F2 - F1 over the seeds: small near the borders between cells.
                    float f1 = Float.MAX_VALUE;
                    float f2 = Float.MAX_VALUE;
                    for (float[] seed : seeds) {
                        float d = distance(dx, h, dz, seed);
                        // Keeps the nearest (f1) and second nearest (f2) seed distances. A texel
                        // that ties two seeds has f2 - f1 near 0, which traces the cell borders
                        // the crack follows.
                        if (d < f1) {
                            f2 = f1;
                            f1 = d;
                        } else if (d < f2) {
                            f2 = d;
                        }
                    }
                    texels.add(new Texel(x, y, dx, dz, h, angle, ring, middle,
                            f2 - f1, distance(dx, h, dz, blowHole)));
                }
            }

            // The painted bounding box starts inverted, from the image size to 0. Only texels
            // widen it, so x1 and y1 are exclusive ends.
            int x0 = image.m_84982_();
            int y0 = image.m_85084_();
            int x1 = 0;
            int y1 = 0;
            for (Texel texel : texels) {
                x0 = Math.min(x0, texel.x());
                y0 = Math.min(y0, texel.y());
                x1 = Math.max(x1, texel.x() + 1);
                y1 = Math.max(y1, texel.y() + 1);
            }
            return new Liquid(image.m_84982_(), image.m_85084_(),
                    texels.toArray(new Texel[0]), x0, y0, x1, y1);
        } catch (IOException e) {
            MARRelicsMod.LOGGER.warn("Could not read the Vessel of Ichor's liquid map", e);
            return Liquid.EMPTY;
        }
    }

    private static float distance(float dx, float h, float dz, float[] from) {
        float x = dx - from[0];
        float y = h - from[1];
        float z = dz - from[2];
        return Mth.m_14116_(x * x + y * y + z * z);
    }

    private static void releaseTextures() {
        for (Slot slot : SLOTS) {
            slot.release();
        }
        SLOTS.clear();
        BY_OWNER.clear();
    }
}
