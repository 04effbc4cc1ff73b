package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Сфера свечения: {@linkplain #RINGS концентрические QUADS-кольца} от центра к границе со
 * спадом яркости {@code (1 - r)^falloff}. Центр ярче края. Плюс кольцо-лента вокруг вертикальной оси.
 */
public final class GlowOrb {

    private static final int SEGMENTS = 18;
    private static final int RINGS = 4;

    private GlowOrb() {
    }

    /**
     * Круглый диск, повёрнутый к камере: {@linkplain #RINGS концентрические кольца}, спад от центра
     * к краю как {@code (1 - r)^falloff}, 18 сегментов по окружности.
     *
     * @param falloff показатель спада яркости
     */
    public static void disc(VertexConsumer vc, Matrix4f mat, Vec3 center, double radius, Vec3 camera,
                            float r, float g, float b, float a, float falloff) {
        // Too faint or too small to see, so nothing is emitted.
        if (a <= 0.004f || radius <= 1.0e-4) {
            return;
        }
        Vec3 toward = camera.m_82546_(center);
        double len = toward.m_82553_();
        // With the camera at the centre, there is no facing direction to build the disc plane.
        if (len < 1.0e-6) {
            return;
        }
        Vec3 fwd = toward.m_82490_(1.0 / len);
        Vec3 side = GlowRibbon.perpendicular(fwd);
        // side and up span the plane perpendicular to the view, so the disc always faces the
        // camera.
        Vec3 up = fwd.m_82537_(side).m_82541_();

        // Alpha per ring edge; for example, with falloff = 2 the edges get a, 0.5625a, 0.25a,
        // 0.0625a, 0.
        float[] rAlpha = new float[RINGS + 1];
        for (int i = 0; i <= RINGS; i++) {
            rAlpha[i] = (float) (a * Math.pow(1.0 - i / (double) RINGS, falloff));
        }
        for (int ring = 0; ring < RINGS; ring++) {
            // Ring 0 starts at radius 0, so the innermost quads collapse to triangles at the
            // centre.
            double r0 = radius * ring / RINGS;
            double r1 = radius * (ring + 1) / RINGS;
            for (int s = 0; s < SEGMENTS; s++) {
                double a0 = s * Math.PI * 2.0 / SEGMENTS;
                double a1 = (s + 1) * Math.PI * 2.0 / SEGMENTS;
                Vec3 dir0 = side.m_82490_(Math.cos(a0)).m_82549_(up.m_82490_(Math.sin(a0)));
                Vec3 dir1 = side.m_82490_(Math.cos(a1)).m_82549_(up.m_82490_(Math.sin(a1)));
                // Vertex order inner-outer-outer-inner makes a single quad whose alpha blends
                // across the ring.
                GlowRibbon.vertex(vc, mat, center.m_82549_(dir0.m_82490_(r0)), r, g, b, rAlpha[ring]);
                GlowRibbon.vertex(vc, mat, center.m_82549_(dir0.m_82490_(r1)), r, g, b, rAlpha[ring + 1]);
                GlowRibbon.vertex(vc, mat, center.m_82549_(dir1.m_82490_(r1)), r, g, b, rAlpha[ring + 1]);
                GlowRibbon.vertex(vc, mat, center.m_82549_(dir1.m_82490_(r0)), r, g, b, rAlpha[ring]);
            }
        }
    }

    /**
     * Кольцо вокруг вертикальной оси через центр: P(θ) = center + (R cos θ, 0, R sin θ).
     * Замкнутая лента к камере из n сегментов (n≈6·R, 16..64).
     *
     * @param halfWidth полуширина ленты в блоках
     */
    public static void ring(VertexConsumer vc, Matrix4f mat, Vec3 center, double radius, double halfWidth,
                            Vec3 camera, float r, float g, float b, float a) {
        if (a <= 0.004f || radius <= 1.0e-4) {
            return;
        }
        // Segment count scales with the radius; for example, R = 5 gives 30, clamped to 16..64.
        int n = Math.max(16, Math.min(64, (int) (radius * 6.0)));
        Vec3[] pts = new Vec3[n];
        float[] t = new float[n];
        for (int i = 0; i < n; i++) {
            double theta = Math.PI * 2.0 * i / n;
            pts[i] = center.m_82520_(radius * Math.cos(theta), 0.0, radius * Math.sin(theta));
            // Constant width along the whole ring.
            t[i] = 1f;
        }
        GlowRibbon.emitStrip(vc, mat, pts, t, (float) halfWidth, 0f, 0f, true, camera, r, g, b, a);
    }
}
