/*
 * Builds a single quad centred on a world point and turned to face the camera, for markers drawn
 * with a fixed light value and no overlay.
 */
package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

/**
 * One camera facing, fully lit quad around a fixed centre.
 */
public final class ArcaneBillboard {

    private ArcaneBillboard() {}

    /**
     * @param centre the fixed point at the centre of the marker
     * @param radius half the width of the marker
     * @param alpha its strength; pre-multiplied in, so it fades with the colour
     */
    public static void draw(VertexConsumer consumer, PoseStack.Pose pose, Vec3 centre, double radius,
                            Vec3 camera, float red, float green, float blue, float alpha) {
        // Near-invisible or near-zero-size markers are skipped outright.
        if (alpha <= 0.004f || radius <= 0.0001) {
            return;
        }
        // Alpha above 1 is clamped; colour is scaled by it while vertex alpha stays 1, so alpha
        // 0.5 turns red 1 into 0.5.
        float weight = Math.min(1f, alpha);
        red *= weight;
        green *= weight;
        blue *= weight;

        Vec3 toCamera = camera.m_82546_(centre);
        double length = toCamera.m_82553_();
        // With the camera at the centre there is no facing direction, so nothing is drawn.
        if (length < 1.0e-6) {
            return;
        }

        Vec3 forward = toCamera.m_82490_(1.0 / length);
        Vec3 sideways = GlowRibbon.perpendicular(forward);
        // Sideways and upwards together with forward form the quad's frame; both are scaled to
        // radius, so the quad is 2 × radius wide.
        Vec3 upwards = forward.m_82537_(sideways).m_82541_();
        Vec3 right = sideways.m_82490_(radius);
        Vec3 up = upwards.m_82490_(radius);

        // Corners run bottom-left, bottom-right, top-right, top-left, with v reversed so texture
        // row 0 sits at the top.
        corner(consumer, pose, centre.m_82546_(right).m_82546_(up), 0f, 1f, forward, red, green, blue);
        corner(consumer, pose, centre.m_82549_(right).m_82546_(up), 1f, 1f, forward, red, green, blue);
        corner(consumer, pose, centre.m_82549_(right).m_82549_(up), 1f, 0f, forward, red, green, blue);
        corner(consumer, pose, centre.m_82546_(right).m_82549_(up), 0f, 0f, forward, red, green, blue);
    }

    /**
     * Writes one vertex; the normal is the direction toward the camera.
     */
    private static void corner(VertexConsumer consumer, PoseStack.Pose pose, Vec3 point,
                               float u, float v, Vec3 normal, float red, float green, float blue) {
        consumer.m_252986_(pose.m_252922_(),
                        (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_85950_(red, green, blue, 1f)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(pose.m_252943_(),
                        (float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_)
                .m_5752_();
    }
}
