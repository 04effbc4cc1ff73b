/*
 * Draws the pulse flares in view space with an identity pose taken from a new PoseStack. Flare
 * strength and ring phase are read from ApostleOfDecayClientState, and both parts share one ORB
 * vertex consumer. Up to three stacked glows are drawn, plus a ring built from ribbon quads
 * spanned by two view-space axes. The method returns early when the flare is 0.01 or below and the
 * wave is negative.
 */
package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.taldania.marrelics.client.ApostleOfDecayClientState;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Vector3f;

/**
 * The Apostle of Decay's pulse flares: a glow at the given point while a flare
 * runs, and an expanding ring around it. Drawn in view space with a fresh pose.
 */
public final class ApostleOfDecayFlares {
    /**
     * Colour triples with channels from 0 to 1, used by the glows and by the ring bands.
     */
    private static final float[] ROT = {0.32F, 0.92F, 0.16F};
    private static final float[] BILE = {0.78F, 1.0F, 0.36F};
    private static final float[] AMBER = {1.0F, 0.70F, 0.10F};
    private static final float[] CORE = {1.0F, 0.97F, 0.74F};

    /**
     * The ring loop runs from 0 to 40 inclusive, giving 41 points and 40 strips; the last point
     * returns to angle 2π, which closes the ring.
     */
    private static final int RING_SEGMENTS = 40;
    private static final double LIFT = 0.025D;

    private ApostleOfDecayFlares() {
    }

    static void draw(LivingEntity entity, MultiBufferSource buffers, Vector3f toCamera, float partialTicks) {
        float flare = ApostleOfDecayClientState.flare(entity, partialTicks);
        float wave = ApostleOfDecayClientState.ring(entity, partialTicks);
        // A negative wave means no ring is running.
        if (flare <= 0.01F && wave < 0.0F) {
            return;
        }

        VertexConsumer vc = buffers.m_6299_(ArcaneGlowRenderType.ORB);
        PoseStack.Pose pose = new PoseStack().m_85850_();
        Vec3 dir = new Vec3(toCamera.x(), toCamera.y(), toCamera.z());
        double dist = dir.m_82553_();
        // The factor 1 - LIFT/dist is 0.5 at dist 0.05. Without this guard it reaches 0 at 0.025
        // and turns negative below that.
        if (dist > 0.05D) {
            dir = dir.m_82490_(1.0D - LIFT / dist);
        }

        if (flare > 0.01F) {
            // With shown capped at 1.6, the outer glow peaks at scale 0.284 and opacity 0.448, and
            // the core's opacity stops at 0.80 once shown reaches 1.
            float shown = Math.min(flare, 1.6F);
            glow(vc, pose, dir, 0.06D + 0.14D * shown, ROT, 0.28F * shown);
            glow(vc, pose, dir, 0.035D + 0.02D * shown, AMBER, 0.50F * shown);
            glow(vc, pose, dir, 0.014D, CORE, 0.80F * Math.min(shown, 1.0F));
        }

        if (wave >= 0.0F) {
            // The transposed inverse view rotation maps world X and Z into view space, so the ring
            // lies in the world's horizontal plane.
            Matrix3f view = new Matrix3f(RenderSystem.getInverseViewRotationMatrix()).transpose();
            ring(vc, pose, dir,
                    axis(view, 1.0F, 0.0F, 0.0F),
                    axis(view, 0.0F, 0.0F, 1.0F), wave);
        }
    }

    /**
     * The shock ring: one broad rot-green band and a finer pale-green line over
     * it, growing outward as it fades.
     */
    private static void ring(VertexConsumer vc, PoseStack.Pose pose, Vec3 dir, Vec3 u, Vec3 v, float wave) {
        // Eases out as the wave runs from 0 to 1. Radius goes 0.15, then 1.3875 at 0.5, then 1.8
        // at 1. Strength goes 1, 0.25, 0, and the band half-width goes from 0.040 down to 0.016.
        double radius = 0.15D + 1.65D * (1.0D - (1.0D - wave) * (1.0D - wave));
        float strength = (1.0F - wave) * (1.0F - wave);
        float body = 0.040F * (1.0F - 0.60F * wave);
        Vec3 prev = null;
        for (int i = 0; i <= RING_SEGMENTS; i++) {
            double angle = i * Math.PI * 2.0D / RING_SEGMENTS;
            Vec3 here = dir.m_82549_(u.m_82490_(Math.cos(angle) * radius))
                    .m_82549_(v.m_82490_(Math.sin(angle) * radius));
            if (prev != null) {
                // Each segment gets the broad rot band, then a bile line at 35% of its width.
                strip(vc, pose, prev, here, body, ROT, 0.50F * strength);
                strip(vc, pose, prev, here, body * 0.35F, BILE, 0.45F * strength);
            }
            prev = here;
        }
    }

    private static void glow(VertexConsumer vc, PoseStack.Pose pose, Vec3 dir,
                             double scale, float[] rgb, float opacity) {
        ArcaneBillboard.draw(vc, pose, dir, scale, Vec3.f_82478_, rgb[0], rgb[1], rgb[2], opacity);
    }

    /** One camera-facing ribbon from {@code a} to {@code b} in view space. */
    private static void strip(VertexConsumer vc, PoseStack.Pose pose, Vec3 a, Vec3 b,
                              float halfWidth, float[] rgb, float opacity) {
        // Strips that are nearly invisible, or zero-length, are dropped before any geometry is
        // built.
        if (opacity <= 0.004F) {
            return;
        }
        Vec3 axis = b.m_82546_(a);
        double len = axis.m_82553_();
        if (len < 0.00001D) {
            return;
        }
        // Side is built from the segment and from the line between its midpoint and the view
        // origin. When the segment points along that line, side vanishes and the strip is skipped.
        Vec3 side = axis.m_82537_(a.m_82549_(b).m_82490_(-0.5D));
        if (side.m_82556_() < 1e-12D) {
            return;
        }
        side = side.m_82541_().m_82490_(halfWidth);
        // Each end is pushed out by halfWidth along the segment, so neighbouring strips overlap by
        // a full width at shared points.
        Vec3 fwd = axis.m_82490_(halfWidth / len);
        Vec3 p0 = a.m_82546_(fwd);
        Vec3 p1 = b.m_82549_(fwd);
        // Opacity is clamped to 1 and folded into the colour channels, while vertex alpha stays
        // 1.0.
        float clamped = Math.min(1.0F, opacity);
        float r = rgb[0] * clamped;
        float g = rgb[1] * clamped;
        float bl = rgb[2] * clamped;
        // U runs from 0 on one side to 1 on the other, and V stays at 0.5.
        corner(vc, pose, p0.m_82546_(side), 0.0F, r, g, bl);
        corner(vc, pose, p0.m_82549_(side), 1.0F, r, g, bl);
        corner(vc, pose, p1.m_82549_(side), 1.0F, r, g, bl);
        corner(vc, pose, p1.m_82546_(side), 0.0F, r, g, bl);
    }

    private static void corner(VertexConsumer vc, PoseStack.Pose pose, Vec3 p, float u, float r, float g, float b) {
        vc.m_252986_(pose.m_252922_(), (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_85950_(r, g, b, 1.0F)
                .m_7421_(u, 0.5F)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(pose.m_252943_(), 0.0F, 0.0F, 1.0F)
                .m_5752_();
    }

    /**
     * Multiplies the given unit axis by the view matrix and returns it as a Vec3.
     */
    private static Vec3 axis(Matrix3f view, float x, float y, float z) {
        Vector3f v = new Vector3f(x, y, z).mul(view);
        return new Vec3(v.x(), v.y(), v.z());
    }
}
