package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.taldania.marrelics.client.DemonicCrownClientState;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Vector3f;

/**
 * Glow effects on the Demonic Crown: small flames at the tips, a flare on the gem, and a star
 * traced between the tips with a ring spreading out from them. Timed by the world's game time.
 */
public final class DemonicCrownFlames {
    private static final float[] CRIMSON = {0.95F, 0.06F, 0.02F};
    private static final float[] EMBER = {1.0F, 0.28F, 0.03F};
    private static final float[] CORE = {1.0F, 0.78F, 0.42F};

    private static final long CLOCK = 24000L;
    private static final int RING_SEGMENTS = 32;

    private DemonicCrownFlames() {
    }

    static void draw(
            LivingEntity entity, MultiBufferSource buffers, Vector3f[] tips, Vector3f gem,
            float partialTicks) {
        // Every tip carries its own flame strength.
        float[] flames = new float[tips.length];
        boolean burning = false;
        for (int point = 0; point < tips.length; point++) {
            flames[point] = DemonicCrownClientState.flame(entity, point, partialTicks);
            // The same 0.02 threshold decides below which tips get drawn, so a tip under it is
            // both ignored here and skipped there.
            burning |= flames[point] > 0.02F;
        }
        float flare = DemonicCrownClientState.gemFlare(entity, partialTicks);
        DemonicCrownClientState.Star star = DemonicCrownClientState.star(entity, partialTicks);
        // Nothing to draw without a flame, a flare or a star.
        if (!burning && flare <= 0.01F && star == null) return;

        VertexConsumer glow = buffers.m_6299_(ArcaneGlowRenderType.ORB);
        // A fresh pose with the identity matrix, so tips and gem are expected already in the final
        // coordinates.
        PoseStack.Pose pose = new PoseStack().m_85850_();

        // The transposed inverse view rotation turns camera axes into world axes, so up is the
        // screen's upward direction.
        Matrix3f toCamera = new Matrix3f(RenderSystem.getInverseViewRotationMatrix()).transpose();
        Vec3 up = axis(toCamera, 0.0F, 1.0F, 0.0F);

        // Game time is wrapped to 24000 before adding partialTicks so the double keeps sine
        // arguments small and precise.
        double time = (double) (entity.m_9236_().m_46467_() % CLOCK) + partialTicks;
        // A per-entity phase keeps the flames of different wearers from flickering in step.
        int phase = entity.m_19879_() * 31;

        for (int point = 0; point < tips.length; point++) {
            if (flames[point] <= 0.02F) continue;
            flame(glow, pose, vec(tips[point]), up, flames[point], phase + point * 7, time);
        }
        if (flare > 0.01F) flare(glow, pose, vec(gem), flare);

        if (star != null) star(glow, pose, tips, toCamera, star);
    }

    /**
     * A small fire of three layered glows, with two flickering licks rising from it that fade
     * from pale core through orange to crimson.
     */
    private static void flame(
            VertexConsumer glow, PoseStack.Pose pose, Vec3 base, Vec3 up, float strength, int phase,
            double time) {
        // Strength is capped separately for brightness at 1.6 and for size at 1.2, so very strong
        // flames brighten without growing much.
        float drive = Math.min(strength, 1.6F);
        float scale = 0.8F + 0.25F * Math.min(strength, 1.2F);

        // Outermost glow is the largest and faintest, the core the smallest and brightest.
        glow(glow, pose, base, 0.085 * scale, CRIMSON, 0.40F * drive);
        glow(glow, pose, base, 0.040 * scale, EMBER, 0.70F * drive);
        glow(glow, pose, base, 0.016 * scale, CORE, 0.95F * drive);

        // The sideways direction is crossed with the direction towards the camera-relative origin,
        // so licks bend across the view; when the two are parallel a perpendicular fallback is
        // used.
        Vec3 across = up.m_82537_(base.m_82490_(-1.0));
        across = across.m_82556_() < 1.0E-10 ? GlowRibbon.perpendicular(up) : across.m_82541_();

        for (int lick = 0; lick < 2; lick++) {
            float bend = wave(time * 0.9, phase + lick * 13);
            float height = (0.06F + 0.09F * drive)
                    * (0.8F + 0.28F * wave(time * 1.7, phase * 3 + lick * 5));

            for (int step = 1; step <= 4; step++) {
                float t = step / 4.0F;
                // The bend grows with t squared, so a lick stays upright at its base and curls
                // near its tip.
                Vec3 spot = base.m_82549_(up.m_82490_(height * t))
                        .m_82549_(across.m_82490_(0.020 * bend * t * t));

                float[] hue = t < 0.5F
                        ? mix(CORE, EMBER, t * 2.0F)
                        : mix(EMBER, CRIMSON, t * 2.0F - 1.0F);
                glow(
                        glow, pose, spot, (0.030 - 0.016 * t) * scale, hue,
                        0.80F * drive * (float) Math.pow(1.0F - t, 1.1)
                                + 0.10F * drive * (1.0F - t));
            }
        }
    }

    private static void flare(VertexConsumer glow, PoseStack.Pose pose, Vec3 gem, float flare) {
        glow(glow, pose, gem, 0.10 + 0.10 * Math.min(flare, 1.5F), CRIMSON, 0.34F * flare);
        glow(glow, pose, gem, 0.06, EMBER, 0.55F * flare);
        glow(glow, pose, gem, 0.025, CORE, 0.80F * flare);
    }

    /**
     * The star is traced between the tips in the order of {@code DemonicCrownClientState.STAR},
     * as far as its draw progress goes, with a glowing head while it is unfinished and a ring
     * once the ring progress has started.
     */
    private static void star(
            VertexConsumer quads, PoseStack.Pose pose, Vector3f[] tips, Matrix3f toCamera,
            DemonicCrownClientState.Star star) {
        int[] spiral = DemonicCrownClientState.STAR;
        // Head counts spans: for example, a draw of 0.5 over 10 spans puts the head halfway along
        // span 5.
        float head = star.draw() * spiral.length;
        float glow = star.glow() + star.flash();
        for (int j = 0; j < spiral.length; j++) {
            float along = Mth.m_14036_(head - j, 0.0F, 1.0F);
            // Spans after the head have not been reached, and since along only falls from here on,
            // the loop stops.
            if (along <= 0.0F) break;

            Vec3 from = vec(tips[spiral[j]]);
            Vec3 to = vec(tips[spiral[(j + 1) % spiral.length]]);
            Vec3 end = from.m_82549_(to.m_82546_(from).m_82490_(along));
            // Spans further behind the head cool down towards a steady glow.
            float behind = head - j - along;
            // A span just finished is 1.4 times as bright and settles to 0.6 of glow as the head
            // moves on.
            float hot = glow * (0.6F + 0.8F * (float) Math.exp(-behind / 0.8F));
            strip(quads, pose, from, end, 0.050F, CRIMSON, 0.28F * hot);
            strip(quads, pose, from, end, 0.024F, EMBER, 0.50F * hot);
            strip(quads, pose, from, end, 0.009F, CORE, 0.80F * hot);
        }

        // The head itself, so the spark reads even in the span where nothing trails it yet.
        if (star.draw() < 1.0F) {
            // The index is clamped so a draw of exactly the full length still picks a valid span.
            int j = Math.min((int) head, spiral.length - 1);
            Vec3 from = vec(tips[spiral[j]]);
            Vec3 to = vec(tips[spiral[(j + 1) % spiral.length]]);
            Vec3 at = from.m_82549_(to.m_82546_(from).m_82490_(head - j));
            glow(quads, pose, at, 0.10, EMBER, 0.6F);
            glow(quads, pose, at, 0.04, CORE, 1.0F);
        }

        // A negative ring progress means the ring has not started.
        if (star.ring() >= 0.0F) ring(quads, pose, tips, toCamera, star.ring());
    }

    /**
     * A ring around the middle of the tips, laid out along the x and z axes turned by the given
     * rotation.
     */
    private static void ring(
            VertexConsumer quads, PoseStack.Pose pose, Vector3f[] tips, Matrix3f toCamera, float ring) {
        Vec3 face = Vec3.f_82478_;
        for (Vector3f tip : tips) face = face.m_82549_(vec(tip));
        face = face.m_82490_(1.0 / tips.length);

        Vec3 right = axis(toCamera, 1.0F, 0.0F, 0.0F);
        Vec3 forward = axis(toCamera, 0.0F, 0.0F, 1.0F);

        // It widens, thins and fades as the ring progress runs from 0 to 1.
        double radius = 0.25 + 1.15 * (1.0 - (1.0 - ring) * (1.0 - ring));
        float fade = (1.0F - ring) * (1.0F - ring);
        float width = 0.030F * (1.0F - 0.6F * ring);

        Vec3 previous = null;
        // Using RING_SEGMENTS + 1 points closes the loop, because the last point lands on the
        // first.
        for (int i = 0; i <= RING_SEGMENTS; i++) {
            double angle = (Math.PI * 2.0) * i / RING_SEGMENTS;
            Vec3 point = face
                    .m_82549_(right.m_82490_(Math.cos(angle) * radius))
                    .m_82549_(forward.m_82490_(Math.sin(angle) * radius));
            if (previous != null) {
                strip(quads, pose, previous, point, width, EMBER, 0.55F * fade);
                strip(quads, pose, previous, point, width * 0.35F, CORE, 0.45F * fade);
            }
            previous = point;
        }
    }

    private static void glow(
            VertexConsumer quads, PoseStack.Pose pose, Vec3 position, double radius, float[] colour,
            float alpha) {
        ArcaneBillboard.draw(quads, pose, position, radius, Vec3.f_82478_, colour[0], colour[1], colour[2], alpha);
    }

    /** One quad from a to b, extended by half its width past both ends. */
    private static void strip(
            VertexConsumer quads, PoseStack.Pose pose, Vec3 a, Vec3 b, float halfWidth, float[] colour,
            float alpha) {
        // Nearly invisible strips are skipped; colour is scaled by alpha rather than written to
        // it, so the render type treats brightness as opacity.
        if (alpha <= 0.004F) return;

        Vec3 axis = b.m_82546_(a);
        double length = axis.m_82553_();
        // Zero-length or view-aligned strips have no side direction and are dropped to avoid
        // dividing by zero.
        if (length < 1.0E-5) return;

        Vec3 side = axis.m_82537_(a.m_82549_(b).m_82490_(-0.5));
        if (side.m_82556_() < 1.0E-12) return;
        side = side.m_82541_().m_82490_(halfWidth);

        // The half-width extension overlaps neighbouring segments so joints show no gaps.
        Vec3 past = axis.m_82490_(halfWidth / length);
        a = a.m_82546_(past);
        b = b.m_82549_(past);

        float r = colour[0] * Math.min(1.0F, alpha);
        float g = colour[1] * Math.min(1.0F, alpha);
        float bl = colour[2] * Math.min(1.0F, alpha);

        corner(quads, pose, a.m_82546_(side), 0.0F, r, g, bl);
        corner(quads, pose, a.m_82549_(side), 1.0F, r, g, bl);
        corner(quads, pose, b.m_82549_(side), 1.0F, r, g, bl);
        corner(quads, pose, b.m_82546_(side), 0.0F, r, g, bl);
    }

    private static void corner(
            VertexConsumer quads, PoseStack.Pose pose, Vec3 point, float across, float r, float g,
            float b) {
        quads.m_252986_(pose.m_252922_(), (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_85950_(r, g, b, 1.0F)
                .m_7421_(across, 0.5F)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(0xF000F0)
                .m_252939_(pose.m_252943_(), 0.0F, 0.0F, 1.0F)
                .m_5752_();
    }

    private static Vec3 axis(Matrix3f matrix, float x, float y, float z) {
        Vector3f out = new Vector3f(x, y, z).mul(matrix);
        return new Vec3(out.x(), out.y(), out.z());
    }

    private static Vec3 vec(Vector3f v) {
        return new Vec3(v.x(), v.y(), v.z());
    }

    private static float[] mix(float[] a, float[] b, float t) {
        return new float[]{Mth.m_14179_(t, a[0], b[0]), Mth.m_14179_(t, a[1], b[1]), Mth.m_14179_(t, a[2], b[2])};
    }

    private static float wave(double time, int phase) {
        return (float) (0.6 * Math.sin(time + phase * 1.37) + 0.4 * Math.sin(time * 2.3 + phase * 0.71));
    }
}
