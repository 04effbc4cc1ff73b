// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.util;

/** Plain math helpers. */
public class Mth {
    public static final float f_13994_ = (float) Math.sqrt(2.0); // SQRT_OF_TWO

    /**
     * Exact Math.sin and Math.cos here; the game reads them from a 65536-entry table, so results
     * differ slightly.
     */
    public static float m_14031_(float a) { return (float) Math.sin(a); } // sin
    public static float m_14089_(float a) { return (float) Math.cos(a); } // cos
    public static float m_14116_(float v) { return (float) Math.sqrt(v); } // sqrt
    public static float m_264536_(float v) { return 1.0F / (float) Math.sqrt(v); } // invSqrt
    public static int m_14107_(double v) { return (int) Math.floor(v); } // floor
    public static int m_14143_(float v) { return (int) Math.floor(v); } // floor
    public static int m_14165_(double v) { return (int) Math.ceil(v); } // ceil
    public static int m_14167_(float v) { return (int) Math.ceil(v); } // ceil
    public static int m_14045_(int v, int min, int max) { return Math.min(Math.max(v, min), max); } // clamp
    public static float m_14036_(float v, float min, float max) { return v < min ? min : Math.min(v, max); } // clamp
    public static double m_14008_(double v, double min, double max) { return v < min ? min : Math.min(v, max); } // clamp
    public static float m_14179_(float t, float a, float b) { return a + t * (b - a); } // lerp
    public static double m_14139_(double t, double a, double b) { return a + t * (b - a); } // lerp

    /** Wraps an angle in degrees into [-180, 180). */
    public static float m_14177_(float deg) {
        float r = deg % 360.0F;
        if (r >= 180.0F) r -= 360.0F;
        if (r < -180.0F) r += 360.0F;
        return r;
    }

    /** Interpolates between two angles in degrees the short way round. */
    public static float m_14189_(float t, float a, float b) { return a + t * m_14177_(b - a); }

    /** Catmull-Rom spline through p1..p2 with neighbours p0 and p3. */
    public static float m_216244_(float t, float p0, float p1, float p2, float p3) {
        return 0.5F * (2.0F * p1 + (p2 - p0) * t + (2.0F * p0 - 5.0F * p1 + 4.0F * p2 - p3) * t * t
                + (3.0F * p1 - p0 - 3.0F * p2 + p3) * t * t * t);
    }
}
