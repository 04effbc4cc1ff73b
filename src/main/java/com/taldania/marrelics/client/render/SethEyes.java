package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Draws Seth's eyes: for each side a faint dark halo, a blood-red rim, a black tapered
 * (almond) socket pinched toward the inner corner, a glowing ember iris with a bright core,
 * and a dark brow bar above, tilted so the pair turns inward into a frown.
 */
public final class SethEyes {

    /** Half eye spacing along the face-right axis (blocks). */
    public static final double SPREAD = 0.117;

    private static final double SOCKET_WIDTH = 0.095;
    private static final double SOCKET_HEIGHT = 0.055;
    private static final double TAPER = 0.58;
    private static final float SOCKET_TILT = 16.0F;
    /**
     * The brow tilt is in degrees and is stronger than SOCKET_TILT (16 degrees), so the brows cant
     * inward more than the sockets.
     */
    private static final float BROW_TILT = 27.0F;        // stronger inward tilt for the frown

    // Dark brow bar up-and-in of each eye.
    private static final double BROW_WIDTH = 0.088;
    private static final double BROW_HEIGHT = 0.017;
    private static final double BROW_RISE = 0.062;
    private static final double BROW_SHIFT = 0.012;      // shifted toward the pair's centre

    // Ember iris.
    private static final double EMBER_WIDTH = 0.044;
    private static final double EMBER_HEIGHT = 0.026;
    private static final float[] EMBER_COLOR = {1.0F, 0.22F, 0.02F};
    private static final float[] EMBER_CORE_COLOR = {1.0F, 0.62F, 0.3F};

    // Dark halo behind the eyes.
    private static final double HALO_RADIUS = 0.135;
    private static final float HALO_ALPHA = 0.28F;

    // Blood-red rim wrapping the eye.
    private static final float[] RIM_COLOR = {0.85F, 0.07F, 0.02F};
    private static final float RIM_ALPHA = 0.6F;
    private static final double RIM_SCALE = 1.45;

    private static final int SEGMENTS = 18;

    /** Players whose eyes were drawn by the layer this frame. */
    private static final Set<UUID> DRAWN_BY_LAYER = ConcurrentHashMap.newKeySet();

    private SethEyes() {
    }

    /** Record that this player's eyes were drawn by the layer this frame. */
    public static void markDrawnByLayer(UUID player) {
        DRAWN_BY_LAYER.add(player);
    }

    public static boolean wasDrawnByLayer(UUID player) {
        return DRAWN_BY_LAYER.contains(player);
    }

    /** Forget the per-frame flags. */
    public static void clearFrame() {
        // This must run once per frame, or a player marked earlier still reads as drawn.
        DRAWN_BY_LAYER.clear();
    }

    /**
     * Render Seth's eyes around the given face centre.
     *
     * @param buffer multi-buffer source (uses {@link DarkGlowRenderType#DARK} + {@link GroundGlowRenderType#GLOW})
     * @param poseMat the pose matrix
     * @param centre  point midway between the eyes
     * @param right   unit face-right axis
     * @param up      unit up axis
     * @param face    unit axis pointing out of the face
     * @param eyeAlpha overall visibility; at or below 0.01 nothing is drawn
     * @param pulse   pulse value; scales the halo, and the embers brighten as it nears 1
     */
    public static void render(MultiBufferSource buffer, Matrix4f poseMat, Vec3 centre, Vec3 right, Vec3 up,
                              Vec3 face, float eyeAlpha, float pulse) {
        if (eyeAlpha <= 0.01F) {
            return;
        }
        // Each shape fetches its batch right before it is written: fetching another type ends the
        // batch before it, so a consumer kept across that would write to an ended batch.
        // Ember brightness factor: 0.5 until pulse reaches 0.88, rising to 1.0 at pulse 1.
        float rimFade = 0.5F + 0.5F * Mth.m_14036_((pulse - 0.88F) / 0.12F, 0.0F, 1.0F);

        for (int side = 0; side < 2; side++) {
            // The right eye uses pointSide -1 and the left eye +1, so each almond's point faces
            // the other eye at the inner corner.
            double sign = side == 0 ? 1.0 : -1.0;          // right eye : left eye
            Vec3 eye = centre.m_82549_(right.m_82490_(SPREAD * sign));
            // Degrees are converted to radians and mirrored per side. For example, 16 degrees
            // gives about 0.279 rad, positive on the right and negative on the left.
            float tilt = (float) (SOCKET_TILT * sign * Math.PI / 180.0);

            // Faint dark halo, scaled by the pulse.
            ellipse(buffer.m_6299_(DarkGlowRenderType.DARK), poseMat, eye, right, up,
                    HALO_RADIUS * pulse, HALO_RADIUS * pulse * 0.8, 0.0F, 0.0, -sign,
                    0.28, 0.0F, 0.0F, 0.0F, HALO_ALPHA * eyeAlpha * pulse, HALO_ALPHA * eyeAlpha * pulse, 0.0F);
            // Tapered blood-red rim.
            ellipse(buffer.m_6299_(GroundGlowRenderType.GLOW), poseMat, eye.m_82549_(face.m_82490_(0.0015)), right, up,
                    SOCKET_WIDTH * RIM_SCALE, SOCKET_HEIGHT * RIM_SCALE, tilt, TAPER, -sign, 0.66,
                    RIM_COLOR[0], RIM_COLOR[1], RIM_COLOR[2], 0.0F, RIM_ALPHA * eyeAlpha * (0.7F + 0.3F * rimFade), 0.0F);
            // Black socket.
            ellipse(buffer.m_6299_(DarkGlowRenderType.DARK), poseMat, eye.m_82549_(face.m_82490_(0.003)), right, up,
                    SOCKET_WIDTH, SOCKET_HEIGHT, tilt, TAPER, -sign, 0.76,
                    0.0F, 0.0F, 0.0F, eyeAlpha, eyeAlpha, 0.0F);
            // Glowing ember iris - a small almond that grows slightly as it brightens.
            ellipse(buffer.m_6299_(GroundGlowRenderType.GLOW), poseMat, eye.m_82549_(face.m_82490_(0.0045)), right, up,
                    EMBER_WIDTH * (0.85 + 0.15 * rimFade), EMBER_HEIGHT * (0.85 + 0.15 * rimFade), tilt, 0.35,
                    -sign, 0.45,
                    EMBER_COLOR[0], EMBER_COLOR[1], EMBER_COLOR[2], 0.85F * eyeAlpha * rimFade, 0.85F * eyeAlpha * rimFade, 0.0F);
            // Bright ember core inside the iris.
            ellipse(buffer.m_6299_(GroundGlowRenderType.GLOW), poseMat, eye.m_82549_(face.m_82490_(0.005)), right, up,
                    EMBER_WIDTH * 0.42, EMBER_HEIGHT * 0.42, tilt, 0.0, -sign, 0.5,
                    EMBER_CORE_COLOR[0], EMBER_CORE_COLOR[1], EMBER_CORE_COLOR[2], 0.9F * eyeAlpha * rimFade, 0.9F * eyeAlpha * rimFade, 0.0F);

            // Dark brow: a bar up-and-in above the socket, steeply canted for the inward frown.
            Vec3 browCentre = eye.m_82549_(up.m_82490_(BROW_RISE)).m_82549_(right.m_82490_(BROW_SHIFT * sign));
            // The brow uses the same face offset as the socket. It does not overlap the socket,
            // because it is raised by BROW_RISE.
            ellipse(buffer.m_6299_(DarkGlowRenderType.DARK), poseMat, browCentre.m_82549_(face.m_82490_(0.003)), right, up,
                    BROW_WIDTH, BROW_HEIGHT, (float) (BROW_TILT * sign * Math.PI / 180.0), 0.75,
                    -sign, 0.60,
                    0.0F, 0.0F, 0.0F, 0.95F * eyeAlpha, 0.95F * eyeAlpha, 0.0F);
        }
    }

    /**
     * One tapered (almond) ellipse: a fan from the centre out to an inner core ring, then a
     * band out to the outer rim, with alpha interpolated between the three.
     *
     * @param poseMat the pose matrix
     * @param centre  the shape's centre
     * @param tilt    rotation of the shape in radians
     * @param taper   pinch depth; 0 = plain oval
     * @param pointSide {@code +1} = point toward face-right, {@code -1} = point toward face-left
     * @param rimStart fraction of the radius where the core ring lies
     */
    private static void ellipse(VertexConsumer buf, Matrix4f poseMat, Vec3 centre, Vec3 right, Vec3 up,
                                double radiusX, double radiusY, float tilt, double taper, double pointSide,
                                double rimStart, float r, float g, float bl, float centreAlpha, float midAlpha, float edgeAlpha) {
        // If every alpha is effectively zero, no geometry is emitted at all.
        if (centreAlpha <= 0.004F && midAlpha <= 0.004F && edgeAlpha <= 0.004F) {
            return;
        }
        float cosT = Mth.m_14089_(tilt);
        float sinT = Mth.m_14031_(tilt);
        for (int i = 0; i < SEGMENTS; i++) {
            // With 18 segments, each step is 20 degrees, and segment i ends where segment i+1
            // starts, which closes the ring.
            float a1 = i * (float) (Math.PI * 2) / SEGMENTS;
            float a2 = (i + 1) * (float) (Math.PI * 2) / SEGMENTS;
            // The core ring is the same tapered outline scaled by rimStart, so the fan and the
            // band share edges.
            Vec3 m1 = point(centre, right, up, a1, radiusX * rimStart, radiusY * rimStart, taper, pointSide, cosT, sinT);
            Vec3 m2 = point(centre, right, up, a2, radiusX * rimStart, radiusY * rimStart, taper, pointSide, cosT, sinT);
            Vec3 o1 = point(centre, right, up, a1, radiusX, radiusY, taper, pointSide, cosT, sinT);
            Vec3 o2 = point(centre, right, up, a2, radiusX, radiusY, taper, pointSide, cosT, sinT);

            // Each segment emits 7 vertices: a centre fan triangle (centre, m1, m2), then a band
            // quad ordered m1, o1, o2, m2. Changing this order or count changes how the render
            // types assemble them.
            vertex(buf, poseMat, centre, r, g, bl, centreAlpha);
            vertex(buf, poseMat, m1, r, g, bl, midAlpha);
            vertex(buf, poseMat, m2, r, g, bl, midAlpha);

            vertex(buf, poseMat, centre, r, g, bl, centreAlpha);
            vertex(buf, poseMat, m1, r, g, bl, midAlpha);
            vertex(buf, poseMat, o1, r, g, bl, edgeAlpha);
            vertex(buf, poseMat, o2, r, g, bl, edgeAlpha);
            vertex(buf, poseMat, m2, r, g, bl, midAlpha);
        }
    }

    /** A point on the tapered ellipse outline at angle {@code t}. */
    private static Vec3 point(Vec3 centre, Vec3 right, Vec3 up, float t, double radiusX, double radiusY,
                              double taper, double pointSide, float cosT, float sinT) {
        double ct = Mth.m_14089_(t);
        double st = Mth.m_14031_(t);
        // Pinch narrows only the vertical radius and is smallest where pointSide * cos(t) = 1.
        // With taper 0.58 the height there drops to 0.42 of full, and at the opposite end it stays
        // at 1.0.
        double pinch = 1.0 - taper * (0.5 + 0.5 * pointSide * ct);
        double ox = ct * radiusX;
        // The taper is applied before the tilt rotation, so the pinched point turns with the
        // shape.
        double oy = st * radiusY * pinch;
        // This rotates (ox, oy) by the tilt inside the plane spanned by right and up. Both axes
        // must be unit vectors or the shape is scaled.
        return centre.m_82549_(right.m_82490_(ox * cosT - oy * sinT)).m_82549_(up.m_82490_(ox * sinT + oy * cosT));
    }

    /** Emit one vertex through the pose matrix, with alpha capped at 1. */
    private static void vertex(VertexConsumer buf, Matrix4f poseMat, Vec3 p, float r, float g, float b, float alpha) {
        // The positions are given in the same space as poseMat, so centre and the axes must be
        // expressed in that space.
        buf.m_252986_(poseMat, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_85950_(r, g, b, Math.min(1.0F, alpha))
                .m_5752_();
    }
}
