package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * A shared ground-plane colour canvas: shapes deposit alpha-weighted colour into square cells, and
 * {@link #emit} turns every significant cell into a quantized quad. The backing arrays are static and
 * reused; {@link #open} clears the part in use.
 */
public final class PixelCanvas {

    private static final int MAX_SIDE = 256;

    private static final float[] RED = new float[MAX_SIDE * MAX_SIDE];
    private static final float[] GREEN = new float[MAX_SIDE * MAX_SIDE];
    private static final float[] BLUE = new float[MAX_SIDE * MAX_SIDE];
    private static final float[] ALPHA = new float[MAX_SIDE * MAX_SIDE];

    private static final PixelCanvas INSTANCE = new PixelCanvas();

    private double cell;
    private int originX;
    private int originZ;
    private int side;

    private PixelCanvas() {}

    /**
     * Clear and bind the canvas to a frame. The cell size is the caller's request, but it is never allowed
     * to drop below {@code 2·reach / (MAX_SIDE - 2)}, so the whole reach fits into {@code MAX_SIDE} cells.
     */
    public static PixelCanvas open(double cell, double cx, double cz, double reach) {
        PixelCanvas canvas = INSTANCE;
        // Keeps the full 2·reach span within MAX_SIDE - 2 cells; for example reach 16 forces a
        // cell of at least 32/254 ≈ 0.126.
        canvas.cell = Math.max(cell, 2.0D * reach / (MAX_SIDE - 2));
        canvas.originX = Mth.m_14107_((cx - reach) / canvas.cell);
        canvas.originZ = Mth.m_14107_((cz - reach) / canvas.cell);
        // Two extra cells cover the floor of the origin and the ceiling of the span; the min keeps
        // the index below the array bounds.
        canvas.side = Math.min(MAX_SIDE, Mth.m_14165_(2.0D * reach / canvas.cell) + 2);
        // Only the first side² entries are cleared, and add/emit never read past them, so stale
        // data beyond stays unused.
        int cells = canvas.side * canvas.side;
        Arrays.fill(RED, 0, cells, 0.0F);
        Arrays.fill(GREEN, 0, cells, 0.0F);
        Arrays.fill(BLUE, 0, cells, 0.0F);
        Arrays.fill(ALPHA, 0, cells, 0.0F);
        return canvas;
    }

    /** The (possibly clamped) cell size the canvas actually works at. */
    public double cellSize() {
        return cell;
    }

    /** Round a world coordinate to the nearest multiple of {@code cell}. */
    public static double snap(double value, double cell) {
        return Math.round(value / cell) * cell;
    }

    public int side() {
        return side;
    }

    public double centreX(int ix) {
        return (originX + ix + 0.5D) * cell;
    }

    public double centreZ(int iz) {
        return (originZ + iz + 0.5D) * cell;
    }

    /** Deposit one element's colour: alpha-weighted (sum r·a, sum g·a, sum b·a, sum a). */
    public void add(int ix, int iz, float red, float green, float blue, float alpha) {
        // Out-of-canvas cells and non-positive alpha are dropped, so shapes may extend past the
        // canvas edge.
        if (alpha <= 0.0F || ix < 0 || iz < 0 || ix >= side || iz >= side) {
            return;
        }
        int ci = iz * side + ix;
        RED[ci] += red * alpha;
        GREEN[ci] += green * alpha;
        BLUE[ci] += blue * alpha;
        ALPHA[ci] += alpha;
    }

    /** Deposit into the single cell containing a world position. */
    public void point(double x, double z, float red, float green, float blue, float alpha) {
        int ix = Mth.m_14107_(x / cell) - originX;
        int iz = Mth.m_14107_(z / cell) - originZ;
        add(ix, iz, red, green, blue, alpha);
    }

    /**
     * Stroke a capsule: every cell whose centre lies within {@code halfWidth} (at least half a cell) of the
     * segment gets the colour.
     */
    public void stroke(double x1, double z1, double x2, double z2, double halfWidth, float red, float green, float blue, float alpha) {
        if (alpha <= 0.002F) {
            return;
        }

        // A half width of at least half a cell makes sure even a thin line covers at least the
        // cells its centre line passes through.
        halfWidth = Math.max(halfWidth, cell * 0.5D);
        double dx = x2 - x1;
        double dz = z2 - z1;
        double lenSq = dx * dx + dz * dz;
        // The bounding box is clamped to the canvas, so loops never index outside side×side.
        int minX = column(Math.min(x1, x2) - halfWidth);
        int maxX = column(Math.max(x1, x2) + halfWidth);
        int minZ = row(Math.min(z1, z2) - halfWidth);
        int maxZ = row(Math.max(z1, z2) + halfWidth);

        double r2 = halfWidth * halfWidth;

        for (int iz = minZ; iz <= maxZ; iz++) {
            double z = centreZ(iz);

            for (int ix = minX; ix <= maxX; ix++) {
                double x = centreX(ix);
                // A zero-length segment is treated as its first point, turning the capsule into a
                // disc and avoiding division by zero.
                double t = lenSq < 1.0E-9D ? 0.0D : Mth.m_14008_(((x - x1) * dx + (z - z1) * dz) / lenSq, 0.0D, 1.0D);
                double ox = x - (x1 + dx * t);
                double oz = z - (z1 + dz * t);

                if (ox * ox + oz * oz <= r2) {
                    add(ix, iz, red, green, blue, alpha);
                }
            }
        }
    }

    /** A solid disc. */
    public void disc(double cx, double cz, double radius, float red, float green, float blue, float alpha) {
        if (alpha <= 0.002F || radius <= 0.0D) {
            return;
        }

        int minX = column(cx - radius);
        int maxX = column(cx + radius);
        int minZ = row(cz - radius);
        int maxZ = row(cz + radius);
        double r2 = radius * radius;

        for (int iz = minZ; iz <= maxZ; iz++) {
            double dz = centreZ(iz) - cz;

            for (int ix = minX; ix <= maxX; ix++) {
                double dx = centreX(ix) - cx;

                if (dx * dx + dz * dz <= r2) {
                    add(ix, iz, red, green, blue, alpha);
                }
            }
        }
    }

    /** An annulus of the given radius and half width. */
    public void ring(double cx, double cz, double radius, double halfWidth, float red, float green, float blue, float alpha) {
        if (alpha <= 0.002F || radius <= 0.0D) {
            return;
        }

        halfWidth = Math.max(halfWidth, cell * 0.5D);
        double far = radius + halfWidth;
        int minX = column(cx - far);
        int maxX = column(cx + far);
        int minZ = row(cz - far);
        int maxZ = row(cz + far);

        for (int iz = minZ; iz <= maxZ; iz++) {
            double dz = centreZ(iz) - cz;

            for (int ix = minX; ix <= maxX; ix++) {
                double dx = centreX(ix) - cx;
                double distance = Math.sqrt(dx * dx + dz * dz);

                if (Math.abs(distance - radius) <= halfWidth) {
                    add(ix, iz, red, green, blue, alpha);
                }
            }
        }
    }

    /** An annulus slice between two angles (counter-clockwise from +X, in radians). */
    public void arc(double cx, double cz, double radius, double halfWidth, float fromAngle, float toAngle, float red, float green, float blue, float alpha) {
        if (alpha <= 0.002F || radius <= 0.0D) {
            return;
        }

        halfWidth = Math.max(halfWidth, cell * 0.5D);
        double far = radius + halfWidth;
        double x1 = cx + Math.cos(fromAngle) * far;
        double z1 = cz + Math.sin(fromAngle) * far;
        double x2 = cx + Math.cos(toAngle) * far;
        double z2 = cz + Math.sin(toAngle) * far;
        // Pad the endpoint box by the arc's bulge beyond its chord.
        double pad = halfWidth + cell + radius * (1.0D - Math.cos((toAngle - fromAngle) * 0.5D));
        int minX = column(Math.min(x1, x2) - pad);
        int maxX = column(Math.max(x1, x2) + pad);
        int minZ = row(Math.min(z1, z2) - pad);
        int maxZ = row(Math.max(z1, z2) + pad);

        for (int iz = minZ; iz <= maxZ; iz++) {
            double dz = centreZ(iz) - cz;

            for (int ix = minX; ix <= maxX; ix++) {
                double dx = centreX(ix) - cx;
                double distance = Math.sqrt(dx * dx + dz * dz);

                if (Math.abs(distance - radius) > halfWidth) {
                    continue;
                }

                double angle = Math.atan2(dz, dx) - fromAngle;
                // Wrap into [0, 2π).
                angle -= Math.floor(angle / (2.0D * Math.PI)) * (2.0D * Math.PI);

                if (angle <= toAngle - fromAngle) {
                    add(ix, iz, red, green, blue, alpha);
                }
            }
        }
    }

    private int column(double x) {
        return Mth.m_14045_(Mth.m_14107_(x / cell) - originX, 0, side - 1);
    }

    private int row(double z) {
        return Mth.m_14045_(Mth.m_14107_(z / cell) - originZ, 0, side - 1);
    }

    /** Emit every significant cell as a ground-plane quad with quantized colour and alpha. */
    public void emit(VertexConsumer consumer, Matrix4f matrix, double centreY, int levels, float peakAlpha) {
        for (int iz = 0; iz < side; iz++) {
            for (int ix = 0; ix < side; ix++) {
                int ci = iz * side + ix;
                float w = ALPHA[ci];

                // Cells with tiny total alpha are skipped before dividing so the colour average is
                // not taken from near-zero weight.
                if (w <= 0.012F) {
                    continue;
                }

                float r = quantize(RED[ci] / w, levels);
                float g = quantize(GREEN[ci] / w, levels);
                float b = quantize(BLUE[ci] / w, levels);
                // Coverage is capped at peakAlpha, then stepped into levels; for example w 0.3,
                // peak 0.6, levels 4 gives round(0.5·4)/4·0.6 = 0.3.
                float a = quantize(Math.min(w, peakAlpha) / peakAlpha, levels) * peakAlpha;

                if (a <= 0.012F) {
                    continue;
                }

                double x0 = (originX + ix) * cell;
                double z0 = (originZ + iz) * cell;
                GroundGlow.quad(consumer, matrix, centreY, x0, z0, x0 + cell, z0, x0 + cell, z0 + cell, x0, z0 + cell, r, g, b, a);
            }
        }
    }

    private static float quantize(float value, int levels) {
        if (value <= 0.0F) {
            return 0.0F;
        }
        // Values above 1 are clamped first, so the result is always one of levels + 1 steps from 0
        // to 1.
        return (float) Math.round(Math.min(1.0F, value) * levels) / levels;
    }
}
