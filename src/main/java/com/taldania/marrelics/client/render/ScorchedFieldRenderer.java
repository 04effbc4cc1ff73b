package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.taldania.marrelics.client.ScorchedEarthClientState;

import java.util.Collection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Ground aura for Scorched Earth. It paints a low-resolution lava surface of pixel cells
 * around the owner, with a flickering rim, an ignition pulse and ambient fire particles.
 */
@Mod.EventBusSubscriber(modid = "marrelics", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ScorchedFieldRenderer {
    private ScorchedFieldRenderer() {}

    private static final float TAU = (float) (Math.PI * 2.0);
    private static final double LIFT = 0.019;       // float just above the ground
    private static final double PROBE_DEPTH = 5.0;  // how far below the feet to look for ground
    private static final double CELL = 0.25;        // world size of one lava pixel
    private static final int LEVELS = 5;
    private static final float STEP_TICKS = 2f;     // lava pattern advances in discrete steps
    private static final float FIELD_ALPHA = 0.46f; // base opacity of the lava surface
    private static final float FIELD_CEILING = 0.72f;

    // Molten palette, coldest to hottest.
    private static final float[][] FIRE = {
            {0.62f, 0.06f, 0.01f}, // dark cooled crust
            {0.95f, 0.16f, 0.02f}, // deep red
            {1.00f, 0.36f, 0.03f}, // orange
            {1.00f, 0.58f, 0.10f}, // hot orange
            {1.00f, 0.82f, 0.32f}, // yellow core
    };
    private static final float[] RIM_COLOR = {1.00f, 0.52f, 0.12f};

    // Fields farther than 40 blocks from the player spawn no particles.
    private static final double PARTICLE_RANGE_SQR = 40.0 * 40.0;

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Only the after-entities stage draws; every other stage event returns before touching the
        // pose stack or buffers.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        long gameTime = level.m_46467_();
        Collection<ScorchedEarthClientState.Field> fields = ScorchedEarthClientState.activeFields(gameTime);
        if (fields.isEmpty()) return;
        float partial = event.getPartialTick();
        double animTime = gameTime + partial;
        Vec3 camPos = event.getCamera().m_90583_();
        PoseStack poseStack = event.getPoseStack();
        // The push here is matched by the pop after the flush; every early return above happens
        // before it, so the stack stays balanced.
        poseStack.m_85836_();
        // Field coordinates are in world space, so the camera offset is taken off once for all
        // fields.
        poseStack.m_85837_(-camPos.f_82479_, -camPos.f_82480_, -camPos.f_82481_);
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        MultiBufferSource.BufferSource bufferSource = mc.m_91269_().m_110104_();
        // All fields share one batch of the ground glow render type.
        VertexConsumer vc = bufferSource.m_6299_(GroundGlowRenderType.GLOW);

        for (ScorchedEarthClientState.Field field : fields) {
            Entity entity = level.m_6815_(field.entityId());
            if (entity == null || entity.m_213877_()) {
                // A missing or removed owner stops the field but it still draws this frame, fading
                // by its intensity until it ends.
                field.stop(gameTime);
            } else {
                follow(level, field, entity, gameTime, partial, animTime);
            }
            // Fields never placed have no valid position to draw at.
            if (!field.positioned()) continue; // waiting for the owner to appear client-side

            float intensity = field.intensity(gameTime, partial);
            // Near-zero intensity is skipped so fully faded fields cost no vertices.
            if (intensity <= 0.01f) continue;

            // Bounds are padded by 25% and half a block up and down, so the ignition ring, which
            // reaches 1.15 times the radius, is not culled early.
            double fieldRadius = field.radius() * 1.25;
            AABB fieldBounds = new AABB(
                    field.x() - fieldRadius, field.y() - 0.5, field.z() - fieldRadius,
                    field.x() + fieldRadius, field.y() + 0.5, field.z() + fieldRadius);
            if (!event.getFrustum().m_113029_(fieldBounds)) continue;

            renderField(vc, matrix, field, intensity, gameTime, partial, animTime);
        }

        // The shared batch is flushed once, after every field has added its cells.
        bufferSource.m_109912_(GroundGlowRenderType.GLOW);
        poseStack.m_85849_();
    }

    /** Moves the field to the owner's interpolated position, re-probing the ground when due. */
    private static void follow(ClientLevel level, ScorchedEarthClientState.Field field,
                               Entity entity, long gameTime, float partial, double animTime) {
        Vec3 pos = entity.m_20318_(partial);
        // Ground is re-probed only when the field says it is due; between probes the last ground
        // height is reused.
        if (field.needsGroundProbe(gameTime)) {
            field.setGround(groundBelow(level, entity, pos.f_82479_, pos.f_82480_, pos.f_82481_), gameTime);
        }
        field.follow(pos.f_82479_, field.ground(), pos.f_82481_, animTime);
    }

    /**
     * First solid face hit by a ray from just above the given point down to PROBE_DEPTH below it;
     * falls back to the given height when nothing is hit.
     */
    private static double groundBelow(ClientLevel level, Entity entity,
                                      double x, double feetY, double z) {
        // Starting 0.08 above the feet lets the ray hit a surface level with the feet instead of
        // starting inside it.
        Vec3 top = new Vec3(x, feetY + 0.08, z);
        Vec3 bottom = new Vec3(x, feetY - PROBE_DEPTH, z);
        HitResult hit = level.m_45547_(new ClipContext(top, bottom,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        // On a miss, for example over a drop deeper than PROBE_DEPTH, the field stays at feet
        // height.
        return hit.m_6662_() == HitResult.Type.MISS ? feetY : hit.m_82450_().f_82480_;
    }

    private static void renderField(VertexConsumer vc, Matrix4f m,
                                    ScorchedEarthClientState.Field field, float intensity,
                                    long gameTime, float partial, double animTime) {
        // The centre snaps to the CELL grid so the pixels stay fixed in the world as the owner
        // moves.
        double cx = PixelCanvas.snap(field.x(), CELL);
        double cy = field.y() + LIFT;
        double cz = PixelCanvas.snap(field.z(), CELL);
        float phase = field.phase();
        float age = (float) (animTime - field.startTick());
        // Grow-in factor: 0 at start, 1 after 8 ticks; at age 4 it is 0.5, ease gives 0.75, so the
        // radius is 0.18 + 0.82 * 0.75 = 0.795 of full.
        float in = Mth.m_14036_(age / 8f, 0f, 1f);
        double radius = PixelCanvas.snap(field.radius() * (0.18 + 0.82 * ease(in)), CELL);
        float alpha = intensity * FIELD_ALPHA;
        // With STEP_TICKS 2, animTime 7.3 gives step 6, so the pattern changes only every 2 ticks.
        double step = Math.floor(animTime / STEP_TICKS) * STEP_TICKS; // quantized lava clock

        // The canvas extends 6% past the radius so the rim ring, drawn on the boundary, has room.
        PixelCanvas canvas = PixelCanvas.open(CELL, cx, cz, radius * 1.06);

        // 1) The lava surface: a magma body (hot core, cooling rim), split into drifting
        //    blobs and crust fissures by two standing waves, boiled by a slow third.
        for (int zi = 0; zi < canvas.side(); zi++) {
            double dz = canvas.centreZ(zi) - cz;
            for (int xi = 0; xi < canvas.side(); xi++) {
                double dx = canvas.centreX(xi) - cx;
                double r = Math.sqrt(dx * dx + dz * dz);
                if (r > radius) continue;
                float heat = heatAt((float) (r / radius),
                        canvas.centreX(xi), canvas.centreZ(zi), step, phase);
                if (heat <= 0.04f) continue; // crust-black: leaves ground holes
                // Heat buckets into the palette; heat 1.0 would index 5, so it is clamped to the
                // last entry.
                float[] color = FIRE[Math.min(FIRE.length - 1, (int) (heat * FIRE.length))];
                canvas.add(xi, zi, color[0], color[1], color[2], heat * alpha);
            }
        }

        // 2) Danger rim: the stepped boundary flickers so the extent reads at a glance.
        float rimFlicker = 0.85f + 0.15f * Mth.m_14031_(wrapPhase(step * 0.5 + phase));
        canvas.ring(cx, cz, radius, canvas.cellSize() * 0.7,
                RIM_COLOR[0], RIM_COLOR[1], RIM_COLOR[2], intensity * rimFlicker * 0.55f);

        // 3) Ignition pulse: an expanding, fading ring during the first 12 ticks.
        if (age < 12f) {
            float t = age / 12f;
            float wave = (1f - t) * (1f - t);
            canvas.ring(cx, cz, field.radius() * (0.20 + 0.95 * ease(t)),
                    canvas.cellSize() * (1.10 - 0.5 * t),
                    1.0f, 0.72f, 0.30f, intensity * 0.85f * wave);
        }

        // The canvas is written to the shared batch at the lifted height, with LEVELS and
        // FIELD_CEILING passed on to it.
        canvas.emit(vc, m, cy, LEVELS, FIELD_CEILING);
    }

    /**
     * Lava-surface heat, 0 = cold crust .. 1 = molten glow. Depends on world position,
     * the quantized step and the field phase: two crossing waves carve the crust into
     * blobs and a slow third wave keeps the surface moving.
     */
    private static float heatAt(float r, double x, double z, double step, float phase) {
        // Body falls from 1 at the centre to 0 at the edge; at r 0.5 it is 0.875.
        float body = 1.0f - r * r * r;              // magma molten to the edge
        // Rim factor rises from 0.45 at the centre to 1 at r 1/3 and stays there.
        float rim = 0.45f + 0.55f * Math.min(1.0f, r * 3.0f); // dimmer centre
        float base = body * rim;
        float a = Mth.m_14031_(wrapPhase(x * 0.92 + z * 0.55 - step * 0.13 + phase));
        float b = Mth.m_14031_(wrapPhase(x * -0.58 + z * 1.07 + step * 0.21 + phase * 1.6f));
        float c = Mth.m_14031_(wrapPhase((x + z) * 0.33 + step * 0.06 - phase));
        // Blobs lie between 0.20 and 1.10, so heat can slightly exceed the base and may exceed 1.
        float blobs = 0.30f + 0.70f * (0.5f + 0.5f * a * b) + 0.10f * c;
        // Clamped at 0 because the c wave can push blobs below zero.
        return Math.max(0f, base * blobs);
    }

    /**
     * Per-tick particle effects for every tracked field whose owner is loaded, regardless of
     * whether the ground canvas is currently visible. Fields that are burning out spawn fewer
     * particles and no sound.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Nothing spawns while paused or before a local player exists.
        if (level == null || mc.f_91074_ == null || mc.m_91104_()) return;

        long gameTime = level.m_46467_();
        Collection<ScorchedEarthClientState.Field> fields = ScorchedEarthClientState.activeFields(gameTime);
        if (fields.isEmpty()) return;

        RandomSource r = level.f_46441_;
        Vec3 playerPos = mc.f_91074_.m_20182_();

        for (ScorchedEarthClientState.Field field : fields) {
            Entity entity = level.m_6815_(field.entityId());
            if (entity == null) continue;

            // Skip fields too far from the player.
            double px = entity.m_20185_(), pz = entity.m_20189_();
            // Before the first ground probe, the owner's height stands in for the ground.
            double py = field.hasGround() ? field.ground() : entity.m_20186_();
            // Distance is measured from the local player, not the camera, against 40 blocks.
            if (playerPos.m_82531_(px, py, pz) > PARTICLE_RANGE_SQR) continue;

            float radius = field.radius();
            int burstCount = field.burningOut() ? 2 : 5;

            for (int i = 0; i < burstCount; i++) {
                // The square root of a uniform value keeps points evenly spread over the disc area
                // instead of bunching at the centre.
                double dist = radius * Math.sqrt(r.m_188501_()); // uniform over the disc
                float angle = r.m_188501_() * TAU;
                double fx = px + Mth.m_14089_(angle) * dist;
                double fz = pz + Mth.m_14031_(angle) * dist;
                // Each particle probes from one block above the field ground, so it lands on
                // raised or lowered terrain inside the disc.
                double fy = groundBelow(level, entity, fx, py + 1.0, fz);
                // Particles rise slowly from the ground at a random point of the field.
                if (r.m_188501_() < 0.3f) {
                    level.m_7106_(ParticleTypes.f_123744_, fx, fy + 0.05, fz,
                            0.0, 0.010 + r.m_188501_() * 0.025, 0.0);
                } else {
                    level.m_7106_(ParticleTypes.f_175834_, fx, fy + 0.05, fz,
                            0.0, 0.010 + r.m_188501_() * 0.025, 0.0);
                }
            }

            if (r.m_188501_() < 0.4f) {
                float angle = r.m_188501_() * TAU;
                double dist = radius * Math.sqrt(r.m_188501_());
                level.m_7106_(ParticleTypes.f_123783_,
                        px + Mth.m_14089_(angle) * dist,
                        py + 0.3 + r.m_188500_() * 0.9,
                        pz + Mth.m_14031_(angle) * dist,
                        0.0, 0.012, 0.0);
            }
            if (r.m_188501_() < 0.25f) {
                float angle = r.m_188501_() * TAU;
                // This effect only appears from 40% to 100% of the radius, toward the edge.
                double dist = radius * (0.4 + 0.6 * r.m_188501_());
                level.m_7106_(ParticleTypes.f_123755_,
                        px + Mth.m_14089_(angle) * dist, py + 0.1,
                        pz + Mth.m_14031_(angle) * dist,
                        0.0, 0.020, 0.0);
            }

            // About 5% of ticks play a sound for fields not burning out.
            if (!field.burningOut() && r.m_188501_() < 0.05f) {
                level.m_7785_(px, py, pz, SoundEvents.f_11936_,
                        SoundSource.HOSTILE, 0.3f, 0.7f + r.m_188501_() * 0.3f, false);
            }
        }

    }

    /**
     * Quadratic ease-out: 0 maps to 0, 1 maps to 1, and 0.5 maps to 0.75.
     */
    private static float ease(float t) {
        float inv = 1f - t;
        return 1f - inv * inv;
    }

    /**
     * Java's % keeps the sign of v, so negative results are shifted up into [0, TAU).
     */
    private static float wrapPhase(double v) {
        double tau = TAU;
        double wrapped = v % tau;
        return (float) (wrapped < 0 ? wrapped + tau : wrapped);
    }

}
