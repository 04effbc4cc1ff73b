package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.taldania.marrelics.entity.ArcaneOrbEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Draws the orb as a layered glowing core with a tapering ember tail and a two-strand helix
 *  behind it. Its size follows the orb's live scale. Fades out close to the camera so it never
 *  blinds the viewer. */
public class ArcaneOrbRenderer extends EntityRenderer<ArcaneOrbEntity> {

    /** Orb scale ↔ visual radius. */
    private static final double MIN_RADIUS = 0.55;
    private static final double MAX_RADIUS = 1.45;
    /** Ticks to ramp a fresh orb from a faint ember to full size, so it pops rather than
     *  snapping into existence. */
    private static final float BIRTH_TICKS = 3.0F;
    /** Wake: a stream of embers trailing behind the orb. */
    private static final double TAIL_LENGTH = 3.4;
    private static final int TAIL_STEPS = 9;
    /** Head vortex tuned to fill in around the core without forming a ring of detached beads. */
    private static final int HELIX_BEADS = 12;
    private static final double HELIX_TURNS = 1.6;
    private static final double HELIX_RADIUS = 0.55;
    private static final float HELIX_SPIN = 0.38F;
    /** Camera-distance fade band in blocks: invisible at {@code FADE_GONE}, full at
     *  {@code FADE_FULL}. */
    private static final double FADE_GONE = 0.45;
    private static final double FADE_FULL = 1.6;

    /** Core palette: deep electric blue to a bright pale hot centre. */
    private static final float[][] LAYER_COLOR = {
            {0.10F, 0.34F, 1.00F, 0.85F},
            {0.34F, 0.70F, 1.00F, 0.80F},
            {0.72F, 0.90F, 1.00F, 0.90F},
    };
    /** Outer → inner. */
    private static final double[] LAYER_SCALE = {1.0, 0.60, 0.32};
    /** Per-layer pulse amplitude for a subtle living throb. */
    private static final double[] LAYER_PULSE = {0.04, 0.07, 0.13};

    public ArcaneOrbRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public ResourceLocation m_5478_(ArcaneOrbEntity entity) {
        return ArcaneGlowRenderType.GLOW_TEXTURE;
    }

    @Override
    public void m_7392_(ArcaneOrbEntity orb, float entityYaw, float partialTick, PoseStack poseStack,
            MultiBufferSource buffer, int packedLight) {
        Vec3 pos = new Vec3(
                Mth.m_14139_(partialTick, orb.f_19790_, orb.m_20185_()),
                Mth.m_14139_(partialTick, orb.f_19791_, orb.m_20186_()),
                Mth.m_14139_(partialTick, orb.f_19792_, orb.m_20189_()));

        // Offset from the orb to the camera; drives the near-distance fade and the billboards.
        Vec3 toCam = f_114476_.f_114358_.m_90583_().m_82546_(pos);
        // Distance 0.45 or less gives 0 and returns early; 1.6 or more gives 1. Halfway, at about
        // 1.03 blocks, the fade is 0.5.
        float nearFade = (float) Mth.m_14008_((toCam.m_82553_() - FADE_GONE) / (FADE_FULL - FADE_GONE), 0.0, 1.0);
        if (nearFade <= 0.0F) return;

        // Birth ramp: quadratic ease-out to smoothly grow the orb into being.
        float t = orb.f_19797_ + partialTick;
        // Age plus partial tick over three ticks, clamped so an old orb stays at 1.
        float birth = Mth.m_14036_(t / BIRTH_TICKS, 0.0F, 1.0F);
        // Ease-out: 0.5 of the way in gives 1 - 0.25 = 0.75, so growth is fastest right after
        // spawn.
        birth = 1.0F - (1.0F - birth) * (1.0F - birth);
        float fade = nearFade * birth;
        // Visual size tracks the orb's scale; the birth ramp widens it from nearly nothing.
        float scale = orb.getScale();
        // Scale 0 gives 0.55 and scale 1 gives 1.45. At birth the radius is 12% of that and
        // reaches 100% once the ramp completes.
        double radius = Mth.m_14139_(scale, MIN_RADIUS, MAX_RADIUS)
                * (0.12 + 0.88 * birth);

        // Motion frame from the orb's velocity, so the tail and helix hang behind it. Points
        // straight down when the velocity is degenerate.
        Vec3 vel = orb.m_20184_();
        // Under 1e-8 squared speed, normalising would blow up, so a fixed downward axis stands in.
        // Otherwise the axis points against the motion.
        Vec3 axis = (vel.m_82556_() < 1.0E-8) ? new Vec3(0, -1, 0) : vel.m_82541_().m_82490_(-1.0);
        Vec3 side = GlowRibbon.perpendicular(axis);
        // Side and bitan together with the axis form the frame the helix strands orbit in.
        Vec3 bitan = axis.m_82537_(side).m_82541_();

        PoseStack.Pose last = poseStack.m_85850_();
        VertexConsumer consumer = buffer.m_6299_(ArcaneGlowRenderType.ORB);

        // Tail and helix are drawn before the core layers into the same buffer, so the core lands
        // on top.
        renderTail(consumer, last, axis, radius, scale, toCam, fade);
        renderHelix(consumer, last, axis, side, bitan, radius, scale, t, toCam, fade);

        for (int i = 0; i < LAYER_COLOR.length; i++) {
            float[] c = LAYER_COLOR[i];
            // Gentle per-layer pulse keeps the rim alive.
            double pulse = 1.0 + LAYER_PULSE[i] * Mth.m_14031_(t * 0.9F + i * 1.1F);
            // Core layers fade only with the near fade and not with the birth ramp; the birth ramp
            // shrinks them through the radius instead.
            ArcaneBillboard.draw(consumer, last, Vec3.f_82478_, radius * LAYER_SCALE[i] * pulse, toCam,
                    c[0], c[1], c[2], c[3] * nearFade);
        }

        // The super call comes last, after the custom geometry.
        super.m_7392_(orb, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    /**
     * Ember tail behind the orb. Each step is a small soft cloud with rapid alpha decay,
     * giving a cone-in-space read without any ribbon mesh.
     */
    private static void renderTail(VertexConsumer consumer, PoseStack.Pose last, Vec3 axis,
            double radius, float scale, Vec3 viewPos, float fade) {
        // Tail length grows with scale — small orbs have a brief streak, large ones a longer one.
        double length = TAIL_LENGTH * (0.6 + 0.4 * scale);
        for (int i = 1; i <= TAIL_STEPS; i++) {
            // i starts at 1 so no tail cloud sits on the core centre itself.
            double t = (double) i / TAIL_STEPS;            // 1/N … 1: head→end
            Vec3 lp = axis.m_82490_(length * t);
            // Tail tapers to near nothing — fades + shrinks together so it dissolves, not blunts.
            double taper = Math.pow(1.0 - t, 2.0);
            if (taper < 1.0E-3) continue;
            // Only the two outer palette layers are used; the hot centre layer stays on the core.
            for (int layer = 0; layer < 2; layer++) {
                float[] c = LAYER_COLOR[layer];
                ArcaneBillboard.draw(consumer, last, lp,
                        radius * LAYER_SCALE[layer] * taper * 0.85,
                        viewPos, c[0], c[1], c[2], c[3] * 0.30F * (float) taper * fade);
            }
        }
    }

    /** Two strands of beads spiralling around the tail behind the core. */
    private static void renderHelix(VertexConsumer consumer, PoseStack.Pose last, Vec3 axis,
            Vec3 side, Vec3 bitan, double radius, float scale, float t, Vec3 viewPos, float fade) {
        // Helix is 85% of the tail length, so the beads end before the last embers.
        double length = TAIL_LENGTH * (0.6 + 0.4 * scale) * 0.85;
        for (int strand = 0; strand < 2; strand++) {
            for (int i = 1; i <= HELIX_BEADS; i++) {
                double v = (double) i / HELIX_BEADS;    // 1/N … 1: head → tip
                // The two strands are offset by π, so they sit on opposite sides. At 1.6 turns the
                // phase advances by 0.2 turns per bead (12 beads), and it spins with age at 0.38
                // rad per tick.
                double phase = t * HELIX_SPIN + strand * Math.PI + v * HELIX_TURNS * Math.PI * 2.0;
                // The bead circle radius drops to 30% at the tip (v = 1).
                double cr = radius * HELIX_RADIUS * (1.0 - 0.7 * v);    // narrows toward the tip
                Vec3 lp = axis.m_82490_(length * v)
                        .m_82549_(side.m_82490_(Math.cos(phase) * cr))
                        .m_82549_(bitan.m_82490_(Math.sin(phase) * cr));
                // Exponent 0.8 keeps mid beads larger than a linear falloff would; the tip bead
                // gets 0 size and alpha.
                double taper = Math.pow(1.0 - v, 0.8);
                // Shrinks and fades toward the tip.
                ArcaneBillboard.draw(consumer, last, lp, radius * 0.17 * taper, viewPos,
                        0.45F, 0.78F, 1.0F, 0.55F * (float) taper * fade);
            }
        }
    }
}
