package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.taldania.marrelics.client.IchorVesselClientState;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Glows and star flares drawn on the vessel for its spend, ascension, save and brim states.
 */
public final class IchorVesselFlares {

    private static final float[] GOLD = {1.0f, 0.74f, 0.22f};
    private static final float[] PALE = {1.0f, 0.95f, 0.62f};
    private static final float[] EMBER = {1.0f, 0.5f, 0.12f};
    private static final float[] WHITE = {1.0f, 1.0f, 1.0f};

    /** How far the flares are pulled toward the viewer. */
    private static final double LIFT = 0.04;

    /**
     * Period of the brim flicker, in ticks.
     */
    private static final int FLICKER_TICKS = 18;

    private IchorVesselFlares() {}

    /**
     * Draws the flares at {@code of}, a position in view space.
     */
    static void draw(MultiBufferSource buffers, Vector3f of, IchorVesselClientState.Look look) {
        // Spend strength counts as at least 0.35 of the pulse, so small spends still show.
        float spent = pulse(look.sinceSpent(), 2.5f) * Math.max(0.35f, look.spent());
        float awake = pulse(look.sinceAscended(), 5.0f);
        float held = pulse(look.sinceSaved(), 6.0f);
        boolean brimming = look.window() > 0.0;

        // Returns before requesting a buffer when nothing would be visible.
        if (spent <= 0.01f && awake <= 0.01f && held <= 0.01f && !brimming) return;

        VertexConsumer vc = buffers.m_6299_(ArcaneGlowRenderType.ORB);
        // A fresh identity pose, because the position is already in view space.
        PoseStack.Pose pose = new PoseStack().m_85850_();
        Vec3 origin = new Vec3(of.x(), of.y(), of.z());

        // Pull toward the camera so the flares sit in front of the model.
        double r = origin.m_82553_();
        // Scaling by 1 - LIFT / r moves the point LIFT closer to the camera; at r = 1 it lands at
        // 0.96. Points within 0.08 are left alone so they cannot pass through the camera.
        if (r > 0.08) origin = origin.m_82490_(1.0 - LIFT / r);

        if (brimming) {
            // quiet swings between 0.7 and 1.0 once per 18 ticks. The phase offsets vessels from
            // each other, and floorMod keeps the tick in [0, 18) even when negative.
            float quiet = 0.85f + 0.15f * Mth.m_14031_((Math.floorMod(look.gameTime() + look.phase(), FLICKER_TICKS)
                    + look.partialTicks()) / FLICKER_TICKS * 6.2831855f);

            glow(vc, pose, origin, 0.1, EMBER, 0.2f * quiet);
            glow(vc, pose, origin, 0.045, PALE, 0.26f * quiet);
        }

        if (spent > 0.01f) {
            glow(vc, pose, origin, 0.05 + 0.05 * spent, GOLD, 0.45f * spent);
        }

        if (awake > 0.01f) {
            glow(vc, pose, origin, 0.08 + 0.22 * awake, GOLD, 0.45f * awake);
            glow(vc, pose, origin, 0.04, WHITE, 0.8f * Math.min(1.0f, awake));
            star(vc, pose, origin, 0.12 + 0.2 * awake, 0.012f, PALE, 0.55f * awake);
        }

        if (held > 0.01f) {
            glow(vc, pose, origin, 0.1 + 0.32 * held, GOLD, 0.5f * held);
            glow(vc, pose, origin, 0.05, WHITE, 0.95f * Math.min(1.0f, held));
            star(vc, pose, origin, 0.2 + 0.35 * held, 0.016f, WHITE, 0.85f * held);
        }
    }

    private static void glow(VertexConsumer vc, PoseStack.Pose pose, Vec3 at, double radius, float[] rgb, float alpha) {
        ArcaneBillboard.draw(vc, pose, at, radius, Vec3.f_82478_, rgb[0], rgb[1], rgb[2], alpha);
    }

    /**
     * A cross of a horizontal and a vertical stroke, each 2 * radius long, centred on the
     * position.
     */
    private static void star(VertexConsumer vc, PoseStack.Pose pose, Vec3 of, double radius, float halfWidth, float[] rgb, float alpha) {
        stroke(vc, pose, of.m_82520_(-radius, 0, 0), of.m_82520_(radius, 0, 0), halfWidth, rgb, alpha);
        stroke(vc, pose, of.m_82520_(0, -radius, 0), of.m_82520_(0, radius, 0), halfWidth, rgb, alpha);
    }

    private static void stroke(VertexConsumer vc, PoseStack.Pose pose, Vec3 a, Vec3 b, float halfWidth, float[] rgb, float alpha) {
        if (alpha <= 0.004f) return;

        Vec3 mid = a.m_82549_(b).m_82490_(0.5);
        Vec3 direction = b.m_82546_(a);
        // Widen across the stroke, perpendicular to the line of sight.
        Vec3 side = direction.m_82537_(mid.m_82490_(-1));
        // Side is the cross product with the direction toward the camera. A stroke along the line
        // of sight gives a zero side, so it is skipped.
        if (side.m_82556_() < 1.0e-12) return;
        side = side.m_82541_().m_82490_(halfWidth);

        // Strength is carried in the colour channels, and the vertex alpha is always written as 1.
        float intensity = Math.min(1.0f, alpha);
        float red = rgb[0] * intensity;
        float green = rgb[1] * intensity;
        float blue = rgb[2] * intensity;
        // Two quads forming a diamond from a to b, widest at the midpoint.
        corner(vc, pose, a, 0.5f, red, green, blue);
        corner(vc, pose, mid.m_82546_(side), 0.0f, red, green, blue);
        corner(vc, pose, mid.m_82549_(side), 1.0f, red, green, blue);

        // The corners are read in groups of four. Each group repeats one corner, so it fills a
        // single triangle of the diamond.
        corner(vc, pose, a, 0.5f, red, green, blue);
        corner(vc, pose, mid.m_82546_(side), 0.0f, red, green, blue);
        corner(vc, pose, b, 0.5f, red, green, blue);

        corner(vc, pose, b, 0.5f, red, green, blue);
        corner(vc, pose, mid.m_82549_(side), 1.0f, red, green, blue);
    }

    private static void corner(VertexConsumer vc, PoseStack.Pose pose, Vec3 at, float u, float r, float g, float b) {
        // Drawn at full brightness, with the normal facing +z. u runs 0 to 1 across the stroke and
        // v stays at 0.5.
        vc.m_252986_(pose.m_252922_(), (float) at.f_82479_, (float) at.f_82480_, (float) at.f_82481_)
                .m_85950_(r, g, b, 1.0f)
                .m_7421_(u, 0.5f)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(0xF000F0)
                .m_252939_(pose.m_252943_(), 0.0f, 0.0f, 1.0f)
                .m_5752_();
    }

    /** Rises over the first tick, then decays with time constant {@code tau}; zero outside {@code [0, 6 tau]}. */
    private static float pulse(double age, float tau) {
        // Negative age gives 0. For age 0.5 and tau 2.5 the result is 0.5 * e^-0.2 ≈ 0.41. At 6
        // tau the decay term is about 0.0025, and beyond that it is cut to zero.
        if (age < 0 || age > tau * 6.0f) return 0.0f;
        return (float) (Math.min(1.0, age) * Math.exp(-age / tau));
    }
}
