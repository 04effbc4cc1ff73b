package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4f;

/**
 * Flat coloured quads on a horizontal plane, for glow drawn on the ground.
 */
public final class GroundGlow {

    private GroundGlow() {}

    /** A straight stroke from {@code (ax, az)} to {@code (bx, bz)} on the horizontal plane at {@code y}. */
    public static void stroke(VertexConsumer vc, Matrix4f pose, double y,
                              double ax, double az, double bx, double bz, double halfWidth,
                              float r, float g, float b, float a) {
        // Strokes with alpha at or below 0.004 are dropped before any geometry is emitted.
        if (a <= 0.004f) return;
        double dx = bx - ax;
        double dz = bz - az;
        double len = Math.sqrt(dx * dx + dz * dz);
        // A zero-length stroke has no direction, and dividing by len would give NaN, so it draws
        // nothing.
        if (len < 1.0e-6) return;
        dx /= len;
        dz /= len;
        // Square off and overlap so consecutive strokes fuse into one continuous stroke instead of beading.
        double out = halfWidth * 0.5;
        // Each end is extended by half the half-width. For halfWidth 0.2, each end moves 0.1 along
        // the stroke.
        double startX = ax - dx * out;
        double startZ = az - dz * out;
        double endX = bx + dx * out;
        double endZ = bz + dz * out;
        // Offset perpendicular to the stroke, in the horizontal plane.
        double perpX = -dz * halfWidth;
        double perpZ = dx * halfWidth;
        // (-dz, dx) is the unit direction turned 90° in the XZ plane, so the quad is 2 * halfWidth
        // wide. The corners go around the perimeter; crossing them would twist the quad.
        quad(vc, pose, y,
                startX - perpX, startZ - perpZ,
                endX - perpX, endZ - perpZ,
                endX + perpX, endZ + perpZ,
                startX + perpX, startZ + perpZ,
                r, g, b, a);
    }

    /**
     * One segment of a ring, between radii {@code rInner} and {@code rOuter} and the angles given by their cosines and sines.
     */
    public static void band(VertexConsumer vc, Matrix4f pose, double cx, double y, double cz,
                            double rInner, double rOuter,
                            double c0, double s0, double c1, double s1,
                            float r, float g, float b, float a) {
        // (c0, s0) and (c1, s1) are used as unit vectors, so their lengths scale the radii.
        if (a <= 0.004f) return;
        quad(vc, pose, y,
                cx + c0 * rInner, cz + s0 * rInner,
                cx + c0 * rOuter, cz + s0 * rOuter,
                cx + c1 * rOuter, cz + s1 * rOuter,
                cx + c1 * rInner, cz + s1 * rInner,
                r, g, b, a);
    }

    /**
     * The four corners must be given in order around the quad. Only x and z vary; every corner
     * gets the same y and colour.
     */
    public static void quad(VertexConsumer vc, Matrix4f pose, double y,
                            double ax, double az, double bx, double bz,
                            double cx, double cz, double dx, double dz,
                            float r, float g, float b, float a) {
        vertex(vc, pose, ax, y, az, r, g, b, a);
        vertex(vc, pose, bx, y, bz, r, g, b, a);
        vertex(vc, pose, cx, y, cz, r, g, b, a);
        vertex(vc, pose, dx, y, dz, r, g, b, a);
    }

    public static void vertex(VertexConsumer vc, Matrix4f pose, double x, double y, double z,
                              float r, float g, float b, float a) {
        // Alpha above 1 is clamped to 1, while the colour channels pass through as given.
        vc.m_252986_(pose, (float) x, (float) y, (float) z).m_85950_(r, g, b, Math.min(1.0f, a)).m_5752_();
    }
}
