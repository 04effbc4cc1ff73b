/*
 * Draws short-lived lightning bolts and piercing arcs each frame, after entities are rendered,
 * from the effects PrismVisualClientState reports active at the current game time. The handler
 * shifts the pose stack by the negative camera position so that world-space points can be emitted
 * directly. It then skips effects that are out of their lifetime or off screen and sends each
 * remaining one to the bolt or arc builder. Each builder makes a path of centre points and a width
 * taper per point, then stacks three GlowRibbon strips from wide violet to a narrow white core,
 * faded by age.
 */
package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.taldania.marrelics.client.PrismOfRetributionClientState;
import com.taldania.marrelics.client.PrismVisualClientState;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Draws the {@link PrismVisualClientState} effects as in-world ribbon geometry after entities
 * are rendered: lightning bolts and piercing arcs.
 */
@Mod.EventBusSubscriber(modid = "marrelics", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PrismVisualRenderer {

    private static final int RIBBON_SEGMENTS = 12;
    /**
     * Widths from outer layer to core; the index also picks LAYER_COLORS, so this array must not
     * be longer than LAYER_COLORS.
     */
    private static final float[] RIBBON_LAYERS = {0.140f, 0.075f, 0.034f};
    private static final float[] ARC_LAYERS = {0.200f, 0.110f, 0.055f};
    /** Outer violet, inner lilac, near-white core. */
    private static final float[][] LAYER_COLORS = {
            {0.42f, 0.12f, 0.92f, 0.30f},
            {0.72f, 0.42f, 1.00f, 0.55f},
            {1.00f, 0.97f, 1.00f, 0.95f}
    };
    /**
     * Gives 23 arc points, more than the bolt's 13, so the curve stays smooth.
     */
    private static final int ARC_SEGMENTS = 22;

    private PrismVisualRenderer() {
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The event fires for every render stage; drawing at any other stage would repeat the
        // effects.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // With no level loaded there is no game time to measure effect ages against.
        if (minecraft.f_91073_ == null) {
            return;
        }

        long now = minecraft.f_91073_.m_46467_();
        List<PrismVisualClientState.Effect> active = PrismVisualClientState.activeEffects(now);
        // Returning here avoids opening and flushing a buffer on frames with nothing to draw.
        if (active.isEmpty()) {
            return;
        }

        float partialTick = event.getPartialTick();
        Vec3 camera = event.getCamera().m_90583_();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        // All effects share one lightning-type consumer, which is flushed once at the end.
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110502_());
        PoseStack ps = event.getPoseStack();
        ps.m_85836_();
        // The pose is read after this translation, so a world point minus the camera gives
        // camera-relative vertices.
        ps.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        Matrix4f pose = ps.m_85850_().m_252922_();

        for (PrismVisualClientState.Effect effect : active) {
            // Example: start tick 100, now 103 and partial tick 0.5 give an age of 3.5 ticks.
            float age = (now - effect.startTick()) + partialTick;
            if (age < 0 || age >= effect.lifeTicks()) {
                continue;
            }
            // Type 0 is lightning, drawn from the prism's current crystal position.
            Vec3 start = effect.type() == 0
                    ? PrismOfRetributionClientState.boltOrigin(effect.sourceId(), effect.origin())
                    : effect.origin();
            // Skip effects outside the view frustum.
            AABB bounds = new AABB(start, effect.target()).m_82400_(1.5);
            // The box around the start and target is grown by 1.5 blocks so that jitter and arc
            // width near the edges are not cut off.
            if (!event.getFrustum().m_113029_(bounds)) {
                continue;
            }
            // Type 1 is a pierce.
            if (effect.type() == 1) {
                // A pierce is built around its own origin and target and ignores the bolt start
                // found above.
                renderPierce(consumer, pose, effect, age, camera);
            } else {
                // Every type other than 1 is drawn as a bolt.
                renderRibbon(consumer, pose, effect, start, age, camera);
            }
        }

        // The pop matches the push above, and the flush sends the batched vertices to the GPU at
        // this stage.
        ps.m_85849_();
        buffers.m_109912_(RenderType.m_110502_());
    }

    /**
     * Draws a jagged bolt as stacked glow strips; the outer layers twist with age, the core does
     * not.
     */
    private static void renderRibbon(VertexConsumer consumer, Matrix4f pose, PrismVisualClientState.Effect effect,
                                     Vec3 start, float age, Vec3 camera) {
        // The bolt's shape changes every two ticks.
        int shape = (int) (age * 0.5f);
        // The shape index rises every two ticks: age 3.5 gives 1 and age 4.0 gives 2, so the bolt
        // flickers between seeded shapes.
        Vec3[] centers = buildBoltPath(start, effect.target(), effect.seed(), shape);
        // Null means the start and target coincide, so there is no bolt to draw.
        if (centers == null) {
            return;
        }

        float fade = fade(age, effect.lifeTicks());
        float[] taper = new float[centers.length];
        for (int i = 0; i < centers.length; i++) {
            // Width runs from 0.35 at both ends to 1.0 in the middle; with 13 points, index 6
            // reaches the full width.
            double t = (double) i / (centers.length - 1);
            double envelope = Math.sin(t * Math.PI);
            taper[i] = (float) (0.35 + 0.65 * envelope);
        }

        // The seed's remainder gives a starting twist of up to about 2π, which then advances 0.35
        // per tick.
        float phase = (effect.seed() % 628) / 100.0f + age * 0.35f;
        float triadTurns = 2.6f;

        for (int layer = 0; layer < RIBBON_LAYERS.length; layer++) {
            float[] c = LAYER_COLORS[layer];
            // The core gets no phase or twist, so it stays flat while the outer layers turn.
            boolean core = layer == RIBBON_LAYERS.length - 1;
            GlowRibbon.emitStrip(consumer, pose, centers, taper, RIBBON_LAYERS[layer],
                    core ? 0.0f : phase, core ? 0.0f : triadTurns, false, camera,
                    c[0], c[1], c[2], c[3] * fade);
        }
    }

    private static Vec3[] buildBoltPath(Vec3 start, Vec3 target, int seed, int shape) {
        Vec3 axis = target.m_82546_(start);
        double distance = axis.m_82553_();
        if (distance < 1.0E-4) {
            return null;
        }
        // Dividing by the already computed length normalizes without a second square root.
        Vec3 forward = axis.m_82490_(1.0 / distance);
        Vec3 right = GlowRibbon.perpendicular(forward);
        // The cross product gives a third axis, so right and up span the plane across the bolt.
        Vec3 up = forward.m_82537_(right).m_82541_();

        // Seeded by the beam's own seed and shape index, so every client draws the same shape.
        RandomSource rand = RandomSource.m_216335_(seed * 31L + shape);
        // Values are drawn in a fixed order: spin, frequency, then two per inner point. Reordering
        // these draws changes every shape.
        double spin = rand.m_188500_() * Math.PI * 2.0;
        double frequency = 3.0 + rand.m_188500_() * 3.0;
        // Example: a distance of 4 gives 0.10 + 0.14 = 0.24; from about 5.7 blocks on, the
        // amplitude stays at the 0.30 cap.
        double amplitude = Math.min(0.30, 0.10 + distance * 0.035);

        Vec3[] centers = new Vec3[RIBBON_SEGMENTS + 1];
        for (int i = 0; i <= RIBBON_SEGMENTS; i++) {
            double u = (double) i / RIBBON_SEGMENTS;
            Vec3 base = start.m_82549_(axis.m_82490_(u));
            // End points get no jitter, so the bolt meets its start and target exactly.
            if (i == 0 || i == RIBBON_SEGMENTS) {
                centers[i] = base;
                continue;
            }
            double envelope = Math.sin(u * Math.PI);
            double sway = spin + u * frequency * Math.PI;
            // The sway and random parts are scaled by the sine envelope, which is zero at the ends
            // and largest mid-bolt.
            double j1 = (Math.sin(sway) * 0.6 + (rand.m_188500_() * 2.0 - 1.0) * 0.8) * amplitude * envelope;
            double j2 = (Math.cos(sway * 1.37) * 0.6 + (rand.m_188500_() * 2.0 - 1.0) * 0.8) * amplitude * envelope;
            centers[i] = base.m_82549_(right.m_82490_(j1)).m_82549_(up.m_82490_(j2));
        }
        return centers;
    }

    /**
     * A sweeping arc across the target's front that grows slightly over its life.
     */
    private static void renderPierce(VertexConsumer consumer, Matrix4f pose,
                                     PrismVisualClientState.Effect effect, float age, Vec3 camera) {
        float life = age / effect.lifeTicks();
        // The leading edge crosses the whole arc within the first 2.2 ticks.
        float leading = Mth.m_14036_(age / 2.2f, 0.0f, 1.0f);
        // The arc radius grows from 1.0 to 1.22 times its size over the effect's life.
        float emerge = 1.0f + 0.22f * life;
        Vec3[] centers = buildArcPath(effect.origin(), effect.target(), effect.size(), effect.seed(), emerge);
        if (centers == null) {
            return;
        }

        float fade = fade(age, effect.lifeTicks());
        float[] taper = new float[centers.length];
        for (int i = 0; i < centers.length; i++) {
            float u = (float) i / (centers.length - 1);
            float body = (float) Math.pow(Math.sin(u * Math.PI), 0.7);
            // Points past the leading edge are not drawn yet.
            float trim = Mth.m_14036_((leading - u) / 0.12f, 0.0f, 1.0f);
            // Example: at age 1.1 the leading edge sits at 0.5, so the point at u = 0.44 gets half
            // width (0.06 / 0.12).
            taper[i] = body * trim;
        }

        for (int layer = 0; layer < ARC_LAYERS.length; layer++) {
            float[] c = LAYER_COLORS[layer];
            GlowRibbon.emitStrip(consumer, pose, centers, taper, ARC_LAYERS[layer], camera,
                    c[0], c[1], c[2], c[3] * fade);
        }
    }

    private static Vec3[] buildArcPath(Vec3 start, Vec3 target, float size, int seed, float emerge) {
        Vec3 toward = target.m_82546_(start);
        // Dropping the vertical part keeps the arc sweeping sideways; a target straight above or
        // below falls back to +Z.
        Vec3 planar = new Vec3(toward.f_82479_, 0, toward.f_82481_);
        Vec3 forward = planar.m_82556_() < 1.0E-6 ? new Vec3(0, 0, 1) : planar.m_82541_();
        // Forward turned a quarter turn about the vertical axis.
        Vec3 right = new Vec3(-forward.f_82481_, 0, forward.f_82479_);

        RandomSource rand = RandomSource.m_216335_(seed);
        // The tilt is 0.45 to 0.90 radians, up or down by a seeded coin flip.
        double tilt = (0.45 + rand.m_188500_() * 0.45) * (rand.m_188499_() ? 1.0 : -1.0);
        Vec3 side = right.m_82490_(Math.cos(tilt)).m_82520_(0, Math.sin(tilt), 0).m_82541_();
        Vec3 vertical = forward.m_82537_(side).m_82541_();

        double radius = (0.85 + size * 0.75) * emerge;
        double embed = 0.35 + size * 0.15;
        // The total sweep in radians, split evenly as ±1.175 about the forward axis.
        double span = 2.35;

        // The arc's midpoint lands at target + forward × embed. Example: size 1 gives radius 1.6
        // and embed 0.5, so the centre sits 1.1 short of the target.
        Vec3 center = target.m_82546_(forward.m_82490_(radius - embed));
        Vec3[] centers = new Vec3[ARC_SEGMENTS + 1];
        for (int i = 0; i <= ARC_SEGMENTS; i++) {
            double u = (double) i / ARC_SEGMENTS;
            double angle = (u - 0.5) * span;
            // A vertical wobble of at most 0.05, zero at both ends of the arc.
            double flutter = (rand.m_188500_() * 2.0 - 1.0) * 0.05 * Math.sin(u * Math.PI);
            centers[i] = center
                    .m_82549_(forward.m_82490_(Math.cos(angle) * radius))
                    .m_82549_(side.m_82490_(Math.sin(angle) * radius))
                    .m_82549_(vertical.m_82490_(flutter));
        }
        return centers;
    }

    /** Full strength for the first quarter of the life, then fades out. */
    private static float fade(float age, int lifeTicks) {
        float life = age / lifeTicks;
        if (life <= 0.25f) {
            return 1.0f;
        }
        // Example: life 0.5 gives (1 − 0.25 / 0.75)^1.5 ≈ 0.54; at life 1 it reaches 0.
        return (float) Math.pow(1.0 - (life - 0.25f) / 0.75f, 1.5);
    }
}
