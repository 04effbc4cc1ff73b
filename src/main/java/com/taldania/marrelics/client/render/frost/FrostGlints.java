/*
 * Draws small glint quads for frost on one creature at a time. begin stores that creature's
 * timing, fade, distance and size in static fields and reports whether any glint is worth drawing;
 * shows then picks which glints to draw, lit gives each one's brightness, and emit writes its
 * four-vertex quad to a FrostSink. Because these fields are shared, begin must run first for each
 * creature, and calls for different creatures must not interleave.
 */
package com.taldania.marrelics.client.render.frost;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
final class FrostGlints {

    private static final ResourceLocation WHITE = new ResourceLocation("minecraft", "textures/misc/white.png");

    private static final float LIGHT = 0.85F;

    private static final float FLARE = 0.75F;

    private static final float PER_TEXTURE = 40.0F;

    private static final float FULL_WITHIN = 6.0F;
    private static final float FADE_OVER = 14.0F;

    private static final float REACH = 0.045F;

    private static float settled;
    private static float flare;
    private static float beat;
    private static float scale;
    private static float share;
    private static float reachSq;
    private static int creature;

    private FrostGlints() {}

    static RenderType type() {
        return FrostRenderTypes.light(WHITE);
    }

    /**
     * Returns false once settled is 0.05 or less, so the caller can skip every glint. The raw
     * distance share is 1 at distance 6 and 0.5 at distance 13, and is then passed through
     * m_14036_ with 0.2 and 1.0. The bits of phase seed the hash in shows.
     */
    static boolean begin(double now, float phase, float settled, float flare,
                         float lightScale, double distance, float size) {
        FrostGlints.settled = settled;
        FrostGlints.flare = flare * FLARE;
        beat = (float) ((now * 0.11) % 402.1238708496094) + phase;
        scale = lightScale;
        share = Mth.m_14036_(1.0F - ((float) distance - FULL_WITHIN) / FADE_OVER, 0.2F, 1.0F);
        creature = Float.floatToIntBits(phase);
        float reach = REACH * Mth.m_14036_(Mth.m_14116_(size), 1.0F, 2.2F);
        reachSq = reach * reach;
        return settled > 0.05F;
    }

    static boolean shows(int glint, int count) {
        // With share 1 and 80 glints, chance is 40 / 80 = 0.5, so about half of the 24-bit hash
        // values fall under 0.5 * 0x1000000.
        float chance = share * Math.min(1.0F, PER_TEXTURE / count);
        if (chance >= 1.0F) {
            return true;
        }
        // Stable per-creature hash so the same glints stay visible from frame to frame
        int h = creature ^ (glint * -1640531527);
        h ^= h >>> 15;
        h *= -2048144789;
        h ^= h >>> 13;
        return (h >>> 8) < chance * 0x1000000;
    }

    static float lit(float turn, float power) {
        float wave = Mth.m_14031_(beat * (0.6F + 0.8F * power) + turn * ((float) Math.PI * 2F));
        // Only the top of the wave glows: a wave of 0.7 gives a glow of 0.5, which adds 0.25 *
        // 0.85 * power before the flare term.
        float glow = wave <= 0.4F ? 0.0F : (wave - 0.4F) / 0.6F;
        return (glow * glow * LIGHT * power + flare) * settled * scale;
    }

    static void emit(FrostSink sink,
                     float px, float py, float pz,
                     float ax, float ay, float az,
                     float bx, float by, float bz,
                     float nx, float ny, float nz,
                     float light) {
        // Each half-axis longer than the reach is scaled down to exactly the reach, keeping its
        // direction.
        float along = ax * ax + ay * ay + az * az;
        if (along > reachSq) {
            float shrink = Mth.m_14116_(reachSq / along);
            ax *= shrink;
            ay *= shrink;
            az *= shrink;
        }
        float across = bx * bx + by * by + bz * bz;
        if (across > reachSq) {
            float shrink = Mth.m_14116_(reachSq / across);
            bx *= shrink;
            by *= shrink;
            bz *= shrink;
        }
        // The tint keeps red and green below blue, and each channel is capped at 1 as light grows.
        int color = FrostSink.packColor(
                Math.min(1.0F, 0.62F * light),
                Math.min(1.0F, 0.86F * light),
                Math.min(1.0F, light),
                1.0F);
        int normal = FrostSink.packNormal(nx, ny, nz);
        int overlay = OverlayTexture.f_118083_;
        int bright = 15728880;
        // The corners run around the quad in order and sample only the middle half of the white
        // texture.
        sink.put(px - ax - bx, py - ay - by, pz - az - bz, color, 0.25F, 0.25F, overlay, bright, normal);
        sink.put(px + ax - bx, py + ay - by, pz + az - bz, color, 0.75F, 0.25F, overlay, bright, normal);
        sink.put(px + ax + bx, py + ay + by, pz + az + bz, color, 0.75F, 0.75F, overlay, bright, normal);
        sink.put(px - ax + bx, py - ay + by, pz - az + bz, color, 0.25F, 0.75F, overlay, bright, normal);
    }
}
