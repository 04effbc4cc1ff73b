/*
 * Builds camera-facing ribbons out of QUADS vertices along a polyline. For each point it derives a
 * tangent from the neighbours and crosses it with the direction to the camera to get a side
 * vector, optionally twists that side, and scales it by a per-point width. Each segment between
 * consecutive points becomes two quads with opposite winding, so the ribbon shows from both faces.
 * The shorter overloads fill in defaults (no twist, open strip, the plain position-colour writer)
 * and all end in the one that takes a VertexSink.
 */
package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Билдер светящейся ленты вдоль ломаной с шириной, заданной по вершинам. Лента повёрнута к камере
 * и двусторонняя — каждый сегмент выводится в обоих направлениях обхода.
 */
public final class GlowRibbon {

    private GlowRibbon() {
    }

    /** Открытая лента без закрутки: ширина в каждой точке — {@code halfWidth * t[i]}. */
    public static void emitStrip(VertexConsumer vc, Matrix4f mat, Vec3[] pts, float[] t,
                                 float halfWidth, Vec3 camera, float r, float g, float b, float a) {
        emitStrip(vc, mat, pts, t, halfWidth, 0f, 0f, false, camera, r, g, b, a);
    }

    public static void emitStrip(VertexConsumer vc, Matrix4f mat, Vec3[] pts, float[] t,
                                 float halfWidth, float twist0, float twistPerSeg, boolean closed, Vec3 camera,
                                 float r, float g, float b, float a) {
        emitStrip(vc, mat, pts, t, halfWidth, twist0, twistPerSeg, closed, camera, r, g, b, a, GlowRibbon::vertex);
    }

    public static void emitStrip(VertexConsumer vc, Matrix4f mat, Vec3[] pts, float[] t,
                                 float halfWidth, float twist0, float twistPerSeg, boolean closed, Vec3 camera,
                                 float r, float g, float b, float a, VertexSink vertexSink) {
        // Near-zero alpha or fewer than two points produce nothing.
        if (a <= 0.004f) {
            return;
        }
        int n = pts.length;
        if (n < 2) {
            return;
        }
        Vec3[] half = new Vec3[n];
        Vec3 prevSide = null;
        for (int i = 0; i < n; i++) {
            // Indices wrap with modulo; open strips use neighbours only at interior points and
            // take one-sided differences at the ends.
            Vec3 p0 = pts[(i + n - 1) % n];
            Vec3 p2 = pts[(i + 1) % n];
            Vec3 p1 = pts[i];
            Vec3 tangent;
            if (closed) {
                tangent = p2.m_82546_(p0);
            } else if (i == 0) {
                tangent = pts[1].m_82546_(pts[0]);
            } else if (i == n - 1) {
                tangent = pts[n - 1].m_82546_(pts[n - 2]);
            } else {
                tangent = p2.m_82546_(p0);
            }
            tangent = tangent.m_82541_();
            Vec3 toCam = camera.m_82546_(p1).m_82541_();
            // Side lies across the strip, facing the camera; it collapses to zero when the tangent
            // points straight at the camera.
            Vec3 side = tangent.m_82537_(toCam);
            if (side.m_82556_() < 1.0e-8) {
                // In that case the previous point's side is reused to avoid a flip, or at the
                // first point any perpendicular.
                side = (prevSide != null) ? prevSide : perpendicular(tangent);
            }
            side = side.m_82541_();
            // Open strips only: the angle runs linearly from twist0 at the first point to twist0 +
            // twistPerSeg at the last, rotating side about the tangent; for example twist0 0,
            // twistPerSeg π over 5 points gives 0, π/4, π/2, 3π/4, π. Since n is at least 2, the n
            // − 1 divisor is never zero.
            if (!closed && (twist0 != 0.0f || twistPerSeg != 0.0f)) {
                double ang = twist0 + twistPerSeg * ((double) i / (n - 1));
                Vec3 sideRef = side;
                Vec3 bitan = tangent.m_82537_(sideRef);
                side = sideRef.m_82490_(Math.cos(ang)).m_82549_(bitan.m_82490_(Math.sin(ang)));
            }
            prevSide = side;
            // A t[i] of 0 pinches the ribbon to the point itself.
            half[i] = side.m_82490_(halfWidth * t[i]);
        }
        // Closed strips add the segment from the last point back to the first.
        int segCount = closed ? n : n - 1;
        final float eps = 1.0e-4f;
        for (int i = 0; i < segCount; i++) {
            int j = (i + 1) % n;
            // Segments with near-zero width at both ends are skipped, so tapered gaps leave no
            // degenerate quads.
            if (t[i] < eps && t[j] < eps) {
                continue;
            }
            Vec3 a0 = pts[i].m_82546_(half[i]);
            Vec3 a1 = pts[i].m_82549_(half[i]);
            Vec3 b1 = pts[j].m_82549_(half[j]);
            Vec3 b0 = pts[j].m_82546_(half[j]);
            quad(vc, mat, a0, a1, b1, b0, r, g, b, a, vertexSink);
            // The same corners in reverse order make the quad visible from both faces even with
            // back-face culling.
            quad(vc, mat, b0, b1, a1, a0, r, g, b, a, vertexSink);
        }
    }

    /** Четырёхугольник (4 вершины как QUAD) с одним цветом на все углы. */
    public static void quad(VertexConsumer vc, Matrix4f mat, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                            float red, float green, float blue, float alpha) {
        quad(vc, mat, a, b, c, d, red, green, blue, alpha, GlowRibbon::vertex);
    }

    /**
     * Writes the four corners in the given order, which QUADS mode draws as one face.
     */
    public static void quad(VertexConsumer vc, Matrix4f mat, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                            float red, float green, float blue, float alpha, VertexSink vertexSink) {
        vertexSink.vertex(vc, mat, a, red, green, blue, alpha);
        vertexSink.vertex(vc, mat, b, red, green, blue, alpha);
        vertexSink.vertex(vc, mat, c, red, green, blue, alpha);
        vertexSink.vertex(vc, mat, d, red, green, blue, alpha);
    }

    /**
     * The position is transformed by mat and only colour follows, with no texture, light or
     * normal.
     */
    public static void vertex(VertexConsumer vc, Matrix4f mat, Vec3 p, float r, float g, float b, float a) {
        vc.m_252986_(mat, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_85950_(r, g, b, a)
                .m_5752_();
    }

    /** Любой единичный вектор, перпендикулярный {@code axis}. */
    public static Vec3 perpendicular(Vec3 axis) {
        // The reference switches to X when the axis is nearly vertical, so the cross product does
        // not vanish.
        Vec3 ref = Math.abs(axis.f_82480_) > 0.99 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 side = axis.m_82537_(ref);
        // Last resort, for a zero-length axis.
        if (side.m_82556_() < 1.0e-8) {
            side = new Vec3(1, 0, 0);
        }
        return side.m_82541_();
    }

    /**
     * Per-corner writer taken by the sink overloads; GlowRibbon::vertex is the default.
     */
    @FunctionalInterface
    public interface VertexSink {
        void vertex(VertexConsumer vc, Matrix4f mat, Vec3 p, float r, float g, float b, float a);
    }
}
