package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Shared geometry, strand field, glow layer and animation shaping for the
 * equipment bubbles.
 *
 * <p>The bubble is one ellipsoid shell around its owner. Each frame
 * {@link #build} fills shared per-vertex buffers, from which two layers are
 * emitted on the same surface:
 * <ul>
 *   <li><b>Membrane</b> - a translucent, Fresnel-shaded, drifting film whose
 *       colour runs from the style's cool to warm gradient toward the rim.</li>
 *   <li><b>Glow field</b> - a scalar brightness per vertex: Fresnel corona,
 *       a tighter rim ring and a few wandering strands, plus an optional
 *       {@link Detail} field, emitted through {@link GroundGlow#vertex}.</li>
 * </ul></p>
 */
public final class BubbleShell {

    /** Two pi: one full turn. */
    private static final float TAU = (float) (Math.PI * 2.0);

    // Tessellation: latitude stacks and longitude slices. The seam column is
    // duplicated so UVs wrap cleanly; 861 shell vertices serve both layers.
    private static final int STACKS = 20;
    /**
     * With the duplicated seam column, 21 rows by 41 columns gives 861 vertices; quads index k+1
     * and k+COLS, so both extra row and column must exist.
     */
    private static final int SLICES = 40;
    private static final int ROWS = STACKS + 1;
    private static final int COLS = SLICES + 1;
    private static final int POINTS = ROWS * COLS;

    // Radii are fractions of the owner's height so the bubble always contains
    // the owner's body.

    /** Vertical bubble radius, as a multiple of the owner's height. */
    public static final double HEIGHT_FACTOR = 0.62;

    /** Extra vertical radius in blocks on top of {@link #HEIGHT_FACTOR}. */
    public static final double HEIGHT_MARGIN = 0.1;

    /** Horizontal radius as a fraction of the vertical radius. */
    public static final double WIDTH_RATIO = 0.86;

    /** Bubble-centre height as a fraction of the owner's height. */
    public static final double CENTRE_HEIGHT = 0.52;

    /**
     * Glow cells whose brightest corner, scaled by visibility, is at or below
     * this are not drawn.
     */
    private static final float GLOW_CUTOFF = 0.012F;

    /** Spectral strands wound around the bubble at any one time. */
    private static final int STRANDS = 3;

    /**
     * Per strand: turns around the bubble over its full height, and ribbon
     * width in longitude units.
     */
    private static final float[] STRAND_TURNS = { 1.6F, 2.5F, 3.4F };
    /**
     * Indexed by strand number alongside STRAND_TURNS and STRAND_WOBBLE; each array needs at least
     * STRANDS entries.
     */
    private static final float[] STRAND_WIDTH = { 0.011F, 0.014F, 0.018F };

    /** How fast each strand wobbles along its latitude, and by how much. */
    private static final float[] STRAND_WOBBLE = { 7.0F, 10.0F, 13.0F };
    private static final float STRAND_WANDER = 0.045F;

    // Unit directions, computed once and shared by every bubble.
    private static final float[] DIR_X = new float[POINTS];
    /**
     * Filled once by the static block and never written again, so build() can read them for any
     * bubble.
     */
    private static final float[] DIR_Y = new float[POINTS];
    private static final float[] DIR_Z = new float[POINTS];

    // Per-frame scratch buffers, rebuilt in place by build().
    private static final float[] POS_X = new float[POINTS];
    /**
     * Shared statics hold only one bubble at a time: build() must be followed by its emits before
     * the next build(), and all of it on one thread.
     */
    private static final float[] POS_Y = new float[POINTS];
    private static final float[] POS_Z = new float[POINTS];
    /** Outward unit normals of the ellipsoid. */
    private static final float[] NRM_X = new float[POINTS];
    private static final float[] NRM_Y = new float[POINTS];
    private static final float[] NRM_Z = new float[POINTS];
    /** Membrane texture coordinates. */
    private static final float[] TEX_U = new float[POINTS];
    private static final float[] TEX_V = new float[POINTS];
    /** Membrane alpha before the caller's opacity: thin head-on, thicker on the rim. */
    private static final float[] FILM = new float[POINTS];
    /** Membrane colour mix: 0 = cool, 1 = warm. */
    private static final float[] HEAT = new float[POINTS];
    /** Glow brightness per vertex. */
    private static final float[] GLOW = new float[POINTS];

    /** Strand state: where each strand currently sits and its wobble phase. */
    private static final float[] STRAND_CRAWL = new float[STRANDS];
    /**
     * Rewritten by windStrands() at the start of every build(), so each bubble's entity phase only
     * affects its own frame.
     */
    private static final float[] STRAND_PHASE = new float[STRANDS];

    static {
        for (int i = 0; i < ROWS; i++) {
            // Latitude runs from -pi/2 at row 0 (bottom pole) to +pi/2 at row STACKS (top pole).
            double phi = Math.PI * ((double) i / STACKS - 0.5);
            float y = (float) Math.sin(phi);
            float ring = (float) Math.cos(phi);
            for (int j = 0; j < COLS; j++) {
                // Column SLICES lands at theta = TAU, the same direction as column 0, which closes
                // the seam.
                double theta = TAU * ((double) j / SLICES);
                int k = i * COLS + j;
                DIR_X[k] = (float) (ring * Math.cos(theta));
                DIR_Y[k] = y;
                DIR_Z[k] = (float) (ring * Math.sin(theta));
            }
        }
    }

    private BubbleShell() {}

    /**
     * The tunable constants of one bubble form: palette, texture tiling and
     * light budget.
     */
    public record Style(
            RenderType membrane,
            /** Membrane UV tiling. */
            float uvTile,
            /** Membrane gradient colour at heat=0. */
            float[] filmCool,
            /** Membrane gradient colour at heat=1. */
            float[] filmWarm,
            float filmBase,
            float filmRange,
            /** Glow gradient: weak and strong colours. */
            float[] glowDark,
            float[] glowHot,
            /** How quickly glow leaves the dark colour. */
            float glowMix,
            /** Corona = coronaGain * fresnel^3 + rimGain * fresnel^8. */
            float coronaBase,
            float coronaPulse,
            float strandBase,
            float strandPulse,
            float rimBase,
            float rimPulse) {
    }

    /**
     * An optional extra glow field, sampled with the vertex's unit direction
     * on the rest sphere rather than its scaled surface position.
     */
    public interface Detail {
        float glowAt(float sx, float sy, float sz);
    }

    // --- geometry inputs ---------------------------------------------------

    /** Height of the bubble's centre above the owner's feet. */
    public static double centreY(Entity owner) {
        // Measured from the feet; with a 1.8-block owner the centre sits 0.936 blocks up.
        return owner.m_20206_() * CENTRE_HEIGHT;
    }

    /** Vertical bubble radius, multiplied by the given scale. */
    public static float radiusY(Entity owner, float sizeScale) {
        // For a 1.8-block owner at scale 1: 1.8 * 0.62 + 0.1 = 1.216 blocks.
        return (float) ((owner.m_20206_() * HEIGHT_FACTOR + HEIGHT_MARGIN) * sizeScale);
    }

    /**
     * Kept narrower than the vertical radius; a 1.216 vertical radius gives about 1.046
     * horizontally.
     */
    public static float radiusXZ(float radiusY) {
        return (float) (radiusY * WIDTH_RATIO);
    }

    /** Whether the camera is inside this ellipsoid. */
    public static boolean cameraInside(Vec3 cam, double centreX, double centreY, double centreZ, float rxz, float ry) {
        // Scaling each axis by its radius turns the ellipsoid into a unit sphere, so a single
        // squared-length test decides containment; points exactly on the surface count as outside.
        double dx = (cam.f_82479_ - centreX) / rxz;
        double dy = (cam.f_82480_ - centreY) / ry;
        double dz = (cam.f_82481_ - centreZ) / rxz;
        return dx * dx + dy * dy + dz * dz < 1.0;
    }

    // --- the field ---------------------------------------------------------

    /**
     * Shape one bubble for this frame: surface position, normals, membrane
     * shading fields and the glow scalar.
     *
     * @param centreX   render-space offset of the bubble centre
     * @param worldX    world position of the bubble centre, used for Fresnel
     * @param pulseGain 0..1 breathing/heartbeat factor; opens the light budget
     */
    public static void build(Style style, double centreX, double centreY, double centreZ,
            float rxz, float ry, Vec3 cam, double worldX, double worldY, double worldZ,
            double time, float pulseGain, float entityPhase, Detail detail) {
        // Time-driven scroll and wobble phases, wrapped before use.
        float tUs = wrapUnit(time * 0.0042 + entityPhase * 0.16);
        // Wrapping in double keeps the scroll offsets precise however large time grows.
        float tVs = wrapUnit(time * 0.0015);
        float ph1 = wrapPhase(time * 0.03 + entityPhase);
        float ph2 = wrapPhase(time * 0.04);

        // View vector from the bubble centre to the camera; the loop subtracts each vertex's
        // offset to get the vertex-to-camera vector.
        double fx = cam.f_82479_ - worldX, fy = cam.f_82480_ - worldY, fz = cam.f_82481_ - worldZ;

        float rim = style.rimBase() + style.rimPulse() * pulseGain;
        float corona = style.coronaBase() + style.coronaPulse() * pulseGain;
        float strand = style.strandBase() + style.strandPulse() * pulseGain;
        // A stronger pulse pushes the rim further toward the warm colour.
        float heatBoost = 0.8F + 0.3F * pulseGain;

        // Where each strand sits round the bubble this frame.
        windStrands(time, entityPhase);

        for (int row = 0; row < ROWS; row++) {
            float lat = row / (float) STACKS;
            for (int col = 0; col < COLS; col++) {
                int k = row * COLS + col;
                float lon = col / (float) SLICES;

                float dx = DIR_X[k], dy = DIR_Y[k], dz = DIR_Z[k];
                POS_X[k] = (float) (centreX + rxz * dx);
                POS_Y[k] = (float) (centreY + ry * dy);
                POS_Z[k] = (float) (centreZ + rxz * dz);

                // Ellipsoid normal: the direction divided by the radii, normalised.
                float sx = dx / rxz, sy = dy / ry, sz = dz / rxz;
                float len = Mth.m_14116_(sx * sx + sy * sy + sz * sz);
                // Guards the divide; with non-zero radii the length stays well above this limit.
                if (len > 1.0e-5F) {
                    sx /= len;
                    sy /= len;
                    sz /= len;
                }
                NRM_X[k] = sx;
                NRM_Y[k] = sy;
                NRM_Z[k] = sz;

                // Fresnel: 1 at grazing rim angles, 0 head-on - a thicker
                // silhouette over a near-transparent centre.
                double vx = fx - rxz * dx, vy = fy - ry * dy, vz = fz - rxz * dz;
                double vl = Math.sqrt(vx * vx + vy * vy + vz * vz);
                // Abs makes the inner and outer faces shade the same way, so the rim still
                // brightens when the camera is inside.
                float facing = vl < 1.0e-5 ? 1.0F
                        : (float) Math.abs((sx * vx + sy * vy + sz * vz) / vl);
                float fres = Mth.m_14036_(1.0F - facing, 0.0F, 1.0F);
                float f2 = fres * fres;
                float f3 = f2 * fres;
                float f4 = f2 * f2;
                // fres to the 8th power: at fres 0.5 this is about 0.004 against 0.125 for the
                // cube, which keeps the rim ring tight.
                float rim8 = f4 * f4;

                FILM[k] = style.filmBase() + style.filmRange() * f2;
                // Clamped to 1 because heatBoost can exceed 1 at full pulse (1.1).
                HEAT[k] = Math.min(1.0F, f2 * heatBoost);

                // Scrolling UVs with a small sine wobble on each axis.
                TEX_U[k] = lon * style.uvTile() + lat * 0.35F + tUs + 0.045F * Mth.m_14031_(lat * 9.0F + ph1);
                TEX_V[k] = lat + tVs + 0.02F * Mth.m_14031_(lon * TAU * 3.0F + ph2);

                // Corona: cubed fresnel plus a much tighter rim ring.
                float bands = corona * f3 + rim * rim8;
                // Strands are dimmer face-on and strongest toward the rim.
                float strands = strands(lon, lat) * strand * (0.3F + 0.7F * f2);
                GLOW[k] = bands + strands;

                if (detail != null) {
                    // Sampled on the unit direction, so the detail pattern does not stretch with
                    // the bubble's radii.
                    GLOW[k] += detail.glowAt(dx, dy, dz);
                }
            }
        }
    }

    // --- emission ----------------------------------------------------------

    /**
     * Emit the translucent membrane as quads.
     *
     * @param opacity overall membrane opacity; per-vertex alpha is capped at 1
     */
    public static void emitMembrane(Style style, VertexConsumer vc, Matrix4f pose, Matrix3f normal, float opacity) {
        // Skips near-invisible frames completely rather than emitting 800 faint quads.
        if (opacity <= 0.004F) {
            return;
        }
        for (int r = 0; r < STACKS; r++) {
            for (int c = 0; c < SLICES; c++) {
                // Corners are ordered row r at c and c+1, then row r+1 at c+1 and c, giving one
                // consistent winding per quad.
                int q0 = r * COLS + c, q1 = q0 + 1, q2 = q1 + COLS, q3 = q0 + COLS;
                membraneVertex(style, vc, pose, normal, q0, opacity);
                membraneVertex(style, vc, pose, normal, q1, opacity);
                membraneVertex(style, vc, pose, normal, q2, opacity);
                membraneVertex(style, vc, pose, normal, q3, opacity);
            }
        }
    }

    private static void membraneVertex(Style style, VertexConsumer vc, Matrix4f pose, Matrix3f normal, int k, float opacity) {
        float alpha = opacity * FILM[k];
        float mix = HEAT[k];
        float[] cool = style.filmCool();
        float[] warm = style.filmWarm();
        vc.m_252986_(pose, POS_X[k], POS_Y[k], POS_Z[k])
                .m_85950_(
                        Mth.m_14179_(mix, cool[0], warm[0]),
                        Mth.m_14179_(mix, cool[1], warm[1]),
                        Mth.m_14179_(mix, cool[2], warm[2]),
                        Math.min(1.0F, alpha))
                .m_7421_(TEX_U[k], TEX_V[k])
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880) // full bright
                .m_252939_(normal, NRM_X[k], NRM_Y[k], NRM_Z[k])
                .m_5752_();
    }

    /**
     * Emit the glow field through {@link GroundGlow#vertex}. Cells whose
     * brightest corner would be invisible are skipped.
     */
    public static void emitGlow(Style style, VertexConsumer vc, Matrix4f pose, float opacity, float pulseGain) {
        if (opacity <= 0.004F) {
            return;
        }
        float boost = 0.85F + 0.25F * pulseGain;
        for (int r = 0; r < STACKS; r++) {
            for (int c = 0; c < SLICES; c++) {
                int q0 = r * COLS + c, q1 = q0 + 1, q2 = q1 + COLS, q3 = q0 + COLS;
                // The whole quad is culled on its brightest corner, so a cell is never half-drawn
                // or faded unevenly at its edges.
                float top = Math.max(Math.max(GLOW[q0], GLOW[q1]), Math.max(GLOW[q2], GLOW[q3]));
                if (top * opacity <= GLOW_CUTOFF) {
                    continue;
                }
                glowVertex(style, vc, pose, q0, opacity, boost);
                glowVertex(style, vc, pose, q1, opacity, boost);
                glowVertex(style, vc, pose, q2, opacity, boost);
                glowVertex(style, vc, pose, q3, opacity, boost);
            }
        }
    }

    private static void glowVertex(Style style, VertexConsumer vc, Matrix4f pose, int k, float opacity, float outputGain) {
        float v = GLOW[k];
        float mix = Mth.m_14036_(v * style.glowMix(), 0.0F, 1.0F);
        // Alpha is not clamped here and can exceed 1 for bright vertices.
        float alpha = v * opacity * outputGain;
        float[] dark = style.glowDark();
        float[] hot = style.glowHot();
        GroundGlow.vertex(vc, pose, POS_X[k], POS_Y[k], POS_Z[k],
                Mth.m_14179_(mix, dark[0], hot[0]),
                Mth.m_14179_(mix, dark[1], hot[1]),
                Mth.m_14179_(mix, dark[2], hot[2]), alpha);
    }

    // --- shaping helpers ---------------------------------------------------

    /**
     * Soft ribbon falloff: 1 at the centre, zero beyond 2.6 widths. The exp
     * falloff gives the strands a hard leading edge.
     */
    public static float softBand(float distFromHit, float halfWidth) {
        float t = distFromHit / halfWidth;
        // Beyond 2.6 widths exp(-1.6 t^2) has already fallen to about 0.00002, so it is cut off to
        // zero.
        if (t > 2.6F) return 0.0F;
        return (float) Math.exp(-t * t * 1.6F);
    }

    // --- light-field animation ---------------------------------------------

    /**
     * A heartbeat as Gaussian lobes over the wrapped cycle: a main beat at the
     * start of the cycle (also counted from its wrapped end) plus a weaker
     * second thump at {@code secondBeatAt}.
     */
    public static float heartbeat(double currentTime, float offset, float beatTicks, float secondBeatAt) {
        // A result of 0 marks the main beat; offset shifts each entity's beat within the cycle.
        float u = fract(wrapUnit(currentTime / beatTicks) + offset * 0.16F);
        float mainLobe = (float) Math.exp(-square(u / 0.055F));
        // Mirror lobe near u = 1, so the main beat stays continuous across the wrap from 1 back to
        // 0.
        float mirrorLobe = (float) Math.exp(-square((u - 1.0F) / 0.055F));
        float thump = 0.62F * (float) Math.exp(-square((u - secondBeatAt) / 0.075F));
        return Math.min(1.0F, mainLobe + mirrorLobe + thump);
    }

    /** Two incommensurate sines folded into one smooth 0..1 level. */
    public static float breathe(double currentTime, float offset, float periodTicks) {
        float slow = 0.5F + 0.5F * Mth.m_14031_(wrapPhase(currentTime * (TAU / periodTicks) + offset));
        float fast = 0.5F + 0.5F
                * Mth.m_14031_(wrapPhase(currentTime * (TAU / (periodTicks * 0.31)) + offset * 2.3F));
        return Mth.m_14036_(slow * 0.75F + fast * 0.25F, 0.0F, 1.0F);
    }

    /**
     * Back-out easing: overshoots before settling, and returns exactly 1 once
     * progress reaches 1.
     */
    public static float overshoot(float p) {
        // The cubic equals 1 at p = 1 but drifts past it beyond, so larger values are clamped to
        // exactly 1.
        if (p >= 1.0F) return 1.0F;
        // Standard back-out with overshoot constant 1.70158.
        float s = 1.70158F;
        float t = p - 1.0F;
        return 1.0F + (s + 1.0F) * t * t * t + s * t * t;
    }

    /** Distance between two positions on a wrapping 0..1 ring. */
    private static float ringDistance(float a, float b) {
        float d = Math.abs(a - b);
        // On a ring, 0.95 and 0.05 are 0.1 apart, not 0.9.
        return Math.min(d, 1.0F - d);
    }

    /**
     * Where the spectral strands cover the surface right now: a soft ribbon per
     * strand, the max-blend of all of them.
     */
    private static float strands(float lon, float lat) {
        float best = 0.0F;
        for (int i = 0; i < STRANDS; i++) {
            float wander = STRAND_WANDER * Mth.m_14031_(lat * STRAND_WOBBLE[i] + STRAND_PHASE[i]);
            // fract keeps the target in 0..1 so that ringDistance compares it against lon on the
            // same ring.
            float target = fract(lat * STRAND_TURNS[i] + STRAND_CRAWL[i] + wander);
            best = Math.max(best, softBand(ringDistance(lon, target), STRAND_WIDTH[i]));
        }
        return best;
    }

    /** Advance every strand's position and wobble phase. */
    private static void windStrands(double currentTime, float entityPhase) {
        for (int i = 0; i < STRANDS; i++) {
            // Different rates, so the strands never move in step.
            STRAND_CRAWL[i] = wrapUnit(currentTime * (0.01 + i * 0.0045)) + i * 0.37F + entityPhase * 0.1F;
            STRAND_PHASE[i] = wrapPhase(currentTime * 0.05 + entityPhase);
        }
    }

    private static float square(float v) {
        return v * v;
    }

    private static float fract(float v) {
        return v - Mth.m_14143_(v);
    }

    /**
     * Wrap a free-running time quantity into 0..1 in double precision, so the
     * float result keeps its precision however large the time grows.
     */
    public static float wrapUnit(double currentTime) {
        double w = currentTime % 1.0;
        return (float) (w < 0.0 ? w + 1.0 : w);
    }

    /** Wrap a phase the same way, into 0..TAU. */
    public static float wrapPhase(double currentTime) {
        double w = currentTime % TAU;
        return (float) (w < 0.0 ? w + TAU : w);
    }

    /** Golden-ratio phase from an entity id: decorrelates bubbles cheaply. */
    public static float phaseFor(int entityId) {
        // Multiplying by the golden ratio spreads consecutive ids evenly: id 1 gives about 0.618
        // of a turn, id 2 about 0.236. For negative ids the result becomes negative.
        return (entityId * 0.618034F) % 1.0F * TAU;
    }
}
