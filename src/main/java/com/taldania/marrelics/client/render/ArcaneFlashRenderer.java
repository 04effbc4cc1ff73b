package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.taldania.marrelics.client.ArcaneFlashClientState;

import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Renders the arcane flash in world space: a charge phase, a glowing core
 * bead, a column, radiating tears and a shockwave dome that expands over the
 * ground.
 */
@Mod.EventBusSubscriber(modid = "marrelics", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ArcaneFlashRenderer {

    private static final double LIFT = 0.03;
    // Ticks the wave stays at full strength before fading.
    private static final float EXPAND_TICKS = 11f;
    private static final float CORE_TICKS = 7f;
    private static final float COLUMN_TICKS = 6f;
    // Lifetime of the tears radiating from the core after the strike.
    private static final float TEAR_TICKS = 7f;
    private static final int DOME_RINGS = 7;
    // Palette, outer rim -> bright core. The core stage uses its own colours
    // inside renderCore.
    private static final float[][] LAYER_COLOR = {
            {0.10f, 0.35f, 1.00f, 0.34f}, // outer: blue
            {0.35f, 0.72f, 1.00f, 0.58f}, // mid: light blue
            {0.86f, 0.97f, 1.00f, 0.90f}, // inner: near-white cyan
    };
    private static final double[] LAYER_WIDTH = {0.42, 0.20, 0.075};

    private ArcaneFlashRenderer() {}

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            return;
        }
        long gameTime = level.m_46467_();
        List<ArcaneFlashClientState.Flash> flashes = ArcaneFlashClientState.activeFlashes(gameTime);
        if (flashes.isEmpty()) {
            return;
        }

        float partialTick = event.getPartialTick();
        Vec3 camera = event.getCamera().m_90583_();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();

        // Ground pass first: energy tears, column and shockwave dome.
        VertexConsumer glow = buffers.m_6299_(GroundGlowRenderType.GLOW);
        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();
        poseStack.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        for (ArcaneFlashClientState.Flash flash : flashes) {
            if (flash.isImpact()) {
                continue; // impact = burst only, nothing left on the ground
            }
            float age = flash.age(gameTime, partialTick);
            // 34 ticks is where fade reaches zero (11 full-strength ticks plus 23 fading), so
            // later ground effects would be invisible anyway.
            if (age > CORE_TICKS + 27f) {
                continue;
            }
            Vec3 origin = flash.origin(level, partialTick);
            double reach = flash.radius();
            // Culling box is the origin point grown by the wave radius plus two blocks on every
            // side; a flash outside the frustum skips all its ground effects.
            AABB bounds = new AABB(origin, origin).m_82400_(reach + 2.0);
            if (!event.getFrustum().m_113029_(bounds)) {
                continue;
            }
            // Negative age means the strike has not landed yet; only the charge effects draw,
            // never the column, tears or wave.
            if (age < 0f) {
                renderCharge(glow, matrix, origin, flash, age, camera);
                continue;
            }
            renderColumn(glow, matrix, origin, age, camera);
            renderCrackTears(glow, matrix, origin, flash, age, camera);
            renderDome(glow, matrix, origin, reach, age, camera);
            renderShellTears(glow, matrix, origin, flash, reach, age, camera);
            renderGroundWave(glow, matrix, origin, reach, age, camera);
        }
        // The glow batch is drawn here, before the orb buffer is requested, so the two render
        // types do not interleave.
        buffers.m_109912_(GroundGlowRenderType.GLOW);

        // Billboard pass: impact bursts, the gathering bead and the core flash.
        VertexConsumer orb = buffers.m_6299_(ArcaneGlowRenderType.ORB);
        PoseStack.Pose pose = poseStack.m_85850_();
        for (ArcaneFlashClientState.Flash flash : flashes) {
            float age = flash.age(gameTime, partialTick);
            // Impacts get 6 ticks here but renderImpact itself stops after 3; normal flashes keep
            // billboards only through the core's 7 ticks.
            if (age > (flash.isImpact() ? 6f : CORE_TICKS)) {
                continue;
            }
            Vec3 origin = flash.origin(level, partialTick);
            AABB bounds = new AABB(origin, origin).m_82400_(flash.radius() + 2.0);
            if (!event.getFrustum().m_113029_(bounds)) {
                continue;
            }
            if (flash.isImpact()) {
                renderImpact(orb, pose, origin, flash, age, camera);
                continue;
            }
            if (age < 0f) {
                renderGatheringBead(orb, pose, origin, flash, age, camera);
                continue;
            }
            renderCore(orb, pose, origin, age, camera);
        }
        // Balances the call at line 74 so the pose stack is left as the event handed it over.
        poseStack.m_85849_();
        buffers.m_109912_(ArcaneGlowRenderType.ORB);
    }

    /**
     * A short flat burst at the impact point: no shockwave, tears or column.
     */
    private static void renderImpact(VertexConsumer orb, PoseStack.Pose pose, Vec3 origin,
                                     ArcaneFlashClientState.Flash flash, float age, Vec3 camera) {
        float life = 3f;
        if (age > life) {
            return;
        }
        float t = age / life;
        // Ramps linearly to full over the first 20% of life, then falls off quadratically. At age
        // 0.6, t is 0.2 and core is 1. At age 1.8, t is 0.6 and core is 0.5 squared, 0.25.
        float core = t < 0.2f ? t / 0.2f : (float) Math.pow(1.0 - (t - 0.2f) / 0.8f, 2.0);
        // A radius of 1.8 gives a scale of exactly 1. The burst then grows from 0.45 to 1.55
        // blocks over its life; smaller radii shrink it, but never below 60%.
        double size = (0.45 + 1.10 * t) * (0.6 + 0.4 * flash.radius() / 1.8);
        ArcaneBillboard.draw(orb, pose, origin, size, camera, 0.16f, 0.44f, 1f, 0.85f * core);
        ArcaneBillboard.draw(orb, pose, origin, size * 0.5, camera, 0.55f, 0.84f, 1f, 0.85f * core);
        ArcaneBillboard.draw(orb, pose, origin, size * 0.22, camera, 0.96f, 0.99f, 1f, 0.95f * core);
    }

    /** 0 -> 1 over the charge window; past it the bolt stands fully formed. */
    private static float chargeProgress(ArcaneFlashClientState.Flash flash, float age) {
        // A zero or negative charge window counts as already complete, which also avoids dividing
        // by zero.
        if (flash.chargeTicks() <= 0) {
            return 1f;
        }
        // Age runs from -chargeTicks up to 0. With chargeTicks 20 and age -5, this gives 1 - 0.25
        // = 0.75, clamped to 0..1.
        return Mth.m_14036_(1f + (age / (float) flash.chargeTicks()), 0f, 1f);
    }

    /**
     * The charge phase: a floor disc and ring that shrink in as the strike
     * nears, plus short rift-tears flickering at seeded points around the
     * rune.
     */
    private static void renderCharge(VertexConsumer consumer, Matrix4f matrix, Vec3 origin,
                                     ArcaneFlashClientState.Flash flash, float age, Vec3 camera) {
        float t = chargeProgress(flash, age);
        // A charge ring on the floor that shrinks in as the moment nears.
        Vec3 floor = origin.m_82520_(0, LIFT, 0);
        // The ring contracts from 1.9 blocks at the start of the charge to 0.9 at the strike.
        double spread = 1.9 - 1.0 * t;
        // Squared, so brightness stays low early and climbs steeply near the strike (0.25 up to
        // 1.0).
        float heat = 0.25f + 0.75f * t * t;
        floorDisc(consumer, matrix, floor, spread, 0.10f, 0.35f, 1.00f, 0.18f * heat);
        for (int layer = 0; layer < LAYER_COLOR.length; layer++) {
            float[] color = LAYER_COLOR[layer];
            GlowOrb.ring(consumer, matrix, floor, spread, LAYER_WIDTH[layer] * 0.9,
                    camera, color[0], color[1], color[2], color[3] * 0.55f * heat);
        }

        // Rift-tears: brief cracks that strike, flare and die, replaced at a
        // steady cadence with freshly seeded ones until the bolt lands.
        float since = age + flash.chargeTicks();
        // Five slots, each staggered by 0.7 ticks, live 3 ticks each. The epoch counts which life
        // a slot is on.
        for (int slot = 0; slot < 5; slot++) {
            float phase0 = since + (slot * 0.7f);
            int epoch = (int) Math.floor(phase0 / 3f);
            float life = (phase0 - (epoch * 3)) / 3f;
            // Mixing slot and epoch into the flash seed keeps a tear's shape fixed across frames
            // within one life, yet different each time the slot respawns.
            Random random = new Random(flash.seed()
                    ^ ((long) slot * -7046029254386353131L)
                    ^ ((long) epoch * -4417276706812531889L));
            Vec3 at = around(random, origin, 0.6, 1.7, 0.30, 2.0);
            Vec3 dir = randomDirection(random);
            double len = 0.4 + random.nextDouble() * 0.7;
            // A sine over the life fades each tear in and out, reaching zero at both ends so the
            // respawn has no visible pop.
            float alpha = Mth.m_14031_(life * (float) Math.PI) * (0.35f + 0.65f * t);
            tear(consumer, matrix, random, at.m_82546_(dir.m_82490_(len * 0.5)), dir,
                    len, 5, 0.10, camera, alpha, 0.75);
        }
    }

    /**
     * A bright bead at chest height that grows and pulses while the charge
     * counts down.
     */
    private static void renderGatheringBead(VertexConsumer consumer, PoseStack.Pose pose, Vec3 origin,
                                            ArcaneFlashClientState.Flash flash, float age, Vec3 camera) {
        float t = chargeProgress(flash, age);
        // Skips the bead until the charge is just past 2%, when it would be too small and faint to
        // matter.
        if (t <= 0.02f) {
            return;
        }
        Vec3 chest = origin.m_82520_(0, 1.1, 0);
        // Pulse frequency rises as the charge completes; size varies between 70% and 100%.
        float pulse = 0.85f + 0.15f * Mth.m_14031_((age + flash.chargeTicks()) * (0.6f + 1.2f * t));
        double size = (0.18 + 0.55 * t) * pulse;
        ArcaneBillboard.draw(consumer, pose, chest, size, camera, 0.16f, 0.44f, 1f, 0.55f * t);
        ArcaneBillboard.draw(consumer, pose, chest, size * 0.5, camera, 0.55f, 0.84f, 1f, 0.7f * t);
        ArcaneBillboard.draw(consumer, pose, chest, size * 0.22, camera, 0.96f, 0.99f, 1f, 0.9f * t);
    }

    /** Hot pop at chest height: swells and dies within ~7 ticks. */
    private static void renderCore(VertexConsumer consumer, PoseStack.Pose pose, Vec3 origin,
                                   float age, Vec3 camera) {
        float t = age / CORE_TICKS;
        // Peaks at t 0.12, which is about 0.84 ticks, then decays with exponent 2.2 to zero at 7
        // ticks.
        float core = t < 0.12f ? t / 0.12f : (float) Math.pow(1.0 - (t - 0.12f) / 0.88f, 2.2);
        if (core <= 0.01f) {
            return;
        }
        Vec3 chest = origin.m_82520_(0, 1.1, 0);
        double size = 1.0 + 3.0 * t; // radius in blocks; grows as it flares
        ArcaneBillboard.draw(consumer, pose, chest, size, camera, 0.16f, 0.44f, 1f, 0.80f * core);
        ArcaneBillboard.draw(consumer, pose, chest, size * 0.52, camera, 0.55f, 0.84f, 1f, 0.85f * core);
        ArcaneBillboard.draw(consumer, pose, chest, size * 0.24, camera, 0.96f, 0.99f, 1f, 0.95f * core);
    }

    /** A vertical column rising from the origin, tapering upward and fading. */
    private static void renderColumn(VertexConsumer consumer, Matrix4f matrix, Vec3 origin,
                                     float age, Vec3 camera) {
        if (age > COLUMN_TICKS) {
            return;
        }
        float t = age / COLUMN_TICKS;
        // Fast fade-in over the first 15% of the column's six ticks, then a decay shaped by
        // exponent 1.8.
        float alpha = t < 0.15f ? t / 0.15f : (float) Math.pow(1.0 - (t - 0.15f) / 0.85f, 1.8);
        if (alpha <= 0.01f) {
            return;
        }
        // Height grows over the column's life.
        double height = 3.2 + 2.4 * t;
        int segments = 7;
        Vec3[] centerline = new Vec3[segments];
        float[] shape = new float[segments];
        for (int i = 0; i < segments; i++) {
            // Fraction runs 0..1 inclusive, so the top point sits at full height.
            double fraction = i / (double) (segments - 1);
            centerline[i] = origin.m_82520_(0, fraction * height, 0);
            // Width tapers from 1.0 at the base to 0.15 at the top.
            shape[i] = (float) (1.0 - 0.85 * fraction * fraction);
        }
        for (int layer = 0; layer < LAYER_COLOR.length; layer++) {
            float[] color = LAYER_COLOR[layer];
            GlowRibbon.emitStrip(consumer, matrix, centerline, shape,
                    (float) (LAYER_WIDTH[layer] * 1.3), camera,
                    color[0], color[1], color[2], color[3] * alpha);
        }
    }

    /**
     * Jagged tears radiating out from chest height. They grow quickly over
     * the first moments, then fade out.
     */
    private static void renderCrackTears(VertexConsumer consumer, Matrix4f matrix, Vec3 origin,
                                         ArcaneFlashClientState.Flash flash, float age, Vec3 camera) {
        if (age > TEAR_TICKS) {
            return;
        }
        // Linear fade-in over the first tick. At age 4 the value is (1 - 3/6)^1.8, about 0.29, and
        // it reaches 0 at 7 ticks.
        float alpha = age < 1f ? age : (float) Math.pow(1.0 - (age - 1f) / (TEAR_TICKS - 1f), 1.8);
        if (alpha <= 0.01f) {
            return;
        }
        Vec3 anchor = origin.m_82520_(0, 1.1, 0);
        for (int i = 0; i < 10; i++) {
            // The seed depends only on the flash and the index, so the ten tears keep the same
            // layout every frame. The offset 17 keeps them apart from the other seeded sets.
            Random random = new Random(flash.seed() ^ ((long) (i + 17) * -7046029254386353131L));
            double yaw = random.nextDouble() * Math.PI * 2.0;
            // Lift is the vertical part of a unit vector; planar fills the rest so dir has length
            // 1. The clamp guards against a tiny negative from rounding.
            double lift = -0.15 + random.nextDouble() * 0.85; // mostly upward
            double planar = Math.sqrt(Math.max(0.0, 1.0 - lift * lift));
            Vec3 dir = new Vec3(Math.cos(yaw) * planar, lift, Math.sin(yaw) * planar);
            double len = 2.2 + random.nextDouble() * 1.8;
            // Starts at 35% of full length at age 0 and reaches full length from age 1 onward.
            double grow = len * Math.min(1.0, 0.35 + age * 0.65); // surges, then holds
            tear(consumer, matrix, random, anchor.m_82549_(dir.m_82490_(0.25)), dir, grow, 7, 0.12,
                    camera, alpha, 1.0);
        }
    }

    /** The expanding hemispherical shockwave. */
    private static void renderDome(VertexConsumer consumer, Matrix4f matrix, Vec3 origin,
                                   double maxRadius, float age, Vec3 camera) {
        double radius = ArcaneFlashClientState.waveRadius((float) maxRadius, age);
        if (radius < 0.2) {
            return;
        }
        float fade = fade(age);
        if (fade <= 0.01f) {
            return;
        }
        for (int ring = 0; ring < DOME_RINGS; ring++) {
            // Ring centres sit at half-step latitudes, about 6.4 to 83.6 degrees for 7 rings, so
            // no ring is degenerate at the pole or flat at the ground.
            double phi = (ring + 0.5) / DOME_RINGS * (Math.PI / 2.0);
            double ringRadius = radius * Math.cos(phi);
            double height = radius * Math.sin(phi) * 0.62; // wider than tall
            // Rings nearer the top are brighter and wider, from 0.45 at the equator up toward 1.
            float rim = 0.45f + 0.55f * (float) Math.sin(phi);
            for (int layer = 0; layer < LAYER_COLOR.length; layer++) {
                float[] color = LAYER_COLOR[layer];
                GlowOrb.ring(consumer, matrix, origin.m_82520_(0, height + LIFT, 0), ringRadius,
                        LAYER_WIDTH[layer] * (0.55 + 0.45 * rim), camera,
                        color[0], color[1], color[2], color[3] * fade * rim * 0.8f);
            }
        }
    }

    /**
     * Short tears flickering on the wave's spherical shell. Each one appears
     * at a seeded surface point at the shell radius its life began with.
     */
    private static void renderShellTears(VertexConsumer consumer, Matrix4f matrix, Vec3 origin,
                                         ArcaneFlashClientState.Flash flash, double maxRadius,
                                         float age, Vec3 camera) {
        // Twelve ticks covers the six two-tick lives after the strike.
        if (age > 12f) {
            return;
        }
        for (int slot = 0; slot < 7; slot++) {
            // Seven slots staggered by 0.45 ticks, each living 2 ticks.
            float phase0 = age + (slot * 0.45f);
            int epoch = (int) Math.floor(phase0 / 2f);
            float life = (phase0 - (epoch * 2)) / 2f;
            // Seeded by epoch too, so each new life is a fresh tear.
            Random random = new Random(flash.seed()
                    ^ ((long) (slot + 101) * -7046029254386353131L)
                    ^ ((long) epoch * -4417276706812531889L));
            double yaw = random.nextDouble() * Math.PI * 2.0;
            double lift = 0.05 + random.nextDouble() * 0.85;
            double planar = Math.sqrt(Math.max(0.0, 1.0 - lift * lift));
            Vec3 normal = new Vec3(Math.cos(yaw) * planar, lift, Math.sin(yaw) * planar);
            // Shell radius at the moment this tear's life began.
            double radius = ArcaneFlashClientState.waveRadius(
                    (float) maxRadius, (epoch * 2) - (slot * 0.45f));
            // Tears whose starting shell is still under 0.4 blocks are skipped.
            if (radius < 0.4) {
                continue;
            }
            Vec3 root = origin.m_82549_(normal.m_82490_(radius));
            // Lie along the shell: a random direction in its tangent plane.
            Vec3 side = GlowRibbon.perpendicular(normal);
            double swing = random.nextDouble() * Math.PI * 2.0;
            // The cross product of normal and side completes the tangent basis; together with side
            // it spans the plane the tear lies in.
            Vec3 otherSide = normal.m_82537_(side).m_82541_();
            Vec3 dir = side.m_82490_(Math.cos(swing)).m_82549_(otherSide.m_82490_(Math.sin(swing))).m_82541_();
            double len = 0.5 + random.nextDouble() * 0.9;
            float alpha = Mth.m_14031_(life * (float) Math.PI) * 0.9f;
            tear(consumer, matrix, random, root.m_82546_(dir.m_82490_(len * 0.5)), dir, len, 5, 0.09,
                    camera, alpha, 0.8);
        }
    }

    /** Flat ground rings riding the wave front. */
    private static void renderGroundWave(VertexConsumer consumer, Matrix4f matrix, Vec3 origin,
                                         double maxRadius, float age, Vec3 camera) {
        float fade = fade(age);
        if (fade <= 0.01f) {
            return;
        }
        Vec3 floor = origin.m_82520_(0, LIFT, 0);
        for (int trail = 0; trail < 2; trail++) {
            // A second, weaker ring follows 1.6 ticks behind the front at 45% strength and appears
            // only once its own age is positive.
            float waveAge = age - trail * 1.6f;
            if (waveAge <= 0f) {
                continue;
            }
            double radius = ArcaneFlashClientState.waveRadius((float) maxRadius, waveAge);
            if (radius < 0.2) {
                continue;
            }
            float strength = trail == 0 ? 1f : 0.45f;
            for (int layer = 0; layer < LAYER_COLOR.length; layer++) {
                float[] color = LAYER_COLOR[layer];
                GlowOrb.ring(consumer, matrix, floor, radius, LAYER_WIDTH[layer] * 1.4, camera,
                        color[0], color[1], color[2], color[3] * fade * strength);
            }
        }
    }

    /** Full strength while the wave expands, then a long fade. */
    private static float fade(float age) {
        if (age <= EXPAND_TICKS) {
            return 1f;
        }
        // The fade spans 23 ticks after EXPAND_TICKS, reaching zero at age 34. For example, age
        // 22.5 gives 0.5^1.6, about 0.33.
        float fraction = 1f - (age - EXPAND_TICKS) / 23f;
        return (float) Math.pow(Mth.m_14036_(fraction, 0f, 1f), 1.6);
    }

    /**
     * One crackling tear: a jittered line from {@code start}, emitted as
     * tapering overlapping strips in the layer palette.
     */
    private static void tear(VertexConsumer consumer, Matrix4f matrix, Random random,
                             Vec3 start, Vec3 direction, double length, int segments,
                             double jitter, Vec3 camera, float alpha, double widthScale) {
        // Near-invisible tears are dropped before any random draws are taken.
        if (alpha <= 0.01f) {
            return;
        }
        Vec3 side = GlowRibbon.perpendicular(direction);
        Vec3 other = direction.m_82537_(side).m_82541_();
        Vec3[] points = new Vec3[segments];
        float[] widths = new float[segments];
        for (int i = 0; i < segments; i++) {
            // Segments must be at least 2, otherwise this divides zero by zero.
            double fraction = i / (double) (segments - 1);
            double wobble = Math.sin(fraction * Math.PI); // pinned at both ends
            double sideways = (random.nextDouble() - 0.5) * 2.0 * jitter * length * wobble;
            double upward = (random.nextDouble() - 0.5) * 2.0 * jitter * length * wobble;
            points[i] = start
                    .m_82549_(direction.m_82490_(fraction * length))
                    .m_82549_(side.m_82490_(sideways))
                    .m_82549_(other.m_82490_(upward));
            // Width runs from 0.25 at the ends up to 1.0 mid-strip, following the same sine as the
            // jitter.
            widths[i] = (float) (0.25 + 0.75 * wobble); // narrow at both ends
        }
        for (int layer = 0; layer < LAYER_COLOR.length; layer++) {
            float[] color = LAYER_COLOR[layer];
            GlowRibbon.emitStrip(consumer, matrix, points, widths,
                    (float) (LAYER_WIDTH[layer] * widthScale), camera,
                    color[0], color[1], color[2], color[3] * alpha);
        }
    }

    /**
     * A flat additive energy disc just above the rune: the inner area first,
     * a fainter outer band second.
     */
    private static void floorDisc(VertexConsumer consumer, Matrix4f matrix, Vec3 centre,
                                  double radius, float red, float green, float blue, float alpha) {
        // Skips discs too faint or too small to see.
        if (alpha <= 0.004f || radius <= 0.05) {
            return;
        }
        final int sectors = 24;
        for (int sector = 0; sector < sectors; sector++) {
            double from = sector * Math.PI * 2.0 / sectors;
            double to = (sector + 1) * Math.PI * 2.0 / sectors;
            double cosFrom = Math.cos(from), sinFrom = Math.sin(from);
            double cosTo = Math.cos(to), sinTo = Math.sin(to);
            // The inner 55% of the radius is drawn at full alpha, the outer band at 45% of it.
            GroundGlow.band(consumer, matrix, centre.f_82479_, centre.f_82480_, centre.f_82481_,
                    0, radius * 0.55, cosFrom, sinFrom, cosTo, sinTo, red, green, blue, alpha);
            GroundGlow.band(consumer, matrix, centre.f_82479_, centre.f_82480_, centre.f_82481_,
                    radius * 0.55, radius, cosFrom, sinFrom, cosTo, sinTo, red, green, blue, alpha * 0.45f);
        }
    }

    /** A uniformly random unit direction. */
    private static Vec3 randomDirection(Random random) {
        // Lift is uniform in -1..1 and yaw uniform around the circle, which spreads points evenly
        // over the sphere.
        double lift = random.nextDouble() * 2.0 - 1.0;
        double planar = Math.sqrt(Math.max(0.0, 1.0 - lift * lift));
        double yaw = random.nextDouble() * Math.PI * 2.0;
        return new Vec3(Math.cos(yaw) * planar, lift, Math.sin(yaw) * planar);
    }

    /** A random point in a horizontal ring with a random height band. */
    private static Vec3 around(Random random, Vec3 centre, double minRadius, double maxRadius,
                               double minUp, double maxUp) {
        double yaw = random.nextDouble() * Math.PI * 2.0;
        double distance = minRadius + random.nextDouble() * (maxRadius - minRadius);
        return centre.m_82520_(
                Math.cos(yaw) * distance,
                minUp + random.nextDouble() * (maxUp - minUp),
                Math.sin(yaw) * distance);
    }
}
