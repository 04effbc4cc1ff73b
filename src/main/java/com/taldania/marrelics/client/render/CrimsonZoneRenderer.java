/*
 * Draws a client-side ground effect for each active crimson zone and spawns ambient particles
 * around it. On the after-entities render stage it takes the active zones from
 * CrimsonZoneClientState and keeps each one following its caster, with a periodic ground probe. It
 * culls by frustum and distance, then paints rings, a rotating seal, tick marks and a pulse ring
 * onto a PixelCanvas, adds a rippling curtain wall, and draws ribbon tethers from the caster to
 * living entities inside the radius. Animation time is floored to STEP_TICKS, so motion advances
 * in steps. Tether targets are cached per zone and game tick in CAUGHT, and a separate client tick
 * handler spawns drop and mist particles near the player.
 */
package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.taldania.marrelics.client.CrimsonZoneClientState;
import com.taldania.marrelics.registry.ModParticles;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "marrelics", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CrimsonZoneRenderer {

    private static final float TAU = 6.2831855f;
    /**
     * Height added to the zone's ground y so the canvas and curtain sit just above the probed
     * surface.
     */
    private static final double LIFT = 0.022;
    /**
     * How far below the feet the ground ray reaches; when nothing is hit within it, the feet
     * height is used instead.
     */
    private static final double PROBE_DEPTH = 5.0;

    /**
     * Pulse period counted backward from the zone's end tick, so a pulse lands on endTick and
     * every 20 ticks before it.
     */
    private static final float PULSE_TICKS = 20f;

    /**
     * Three RGBA layers from dim outer glow to bright core; index 3 is the base alpha that
     * layerAlpha scales, and rows 1 and 2 are also read directly by seal, curtain and the pulse
     * ring.
     */
    private static final float[][] LAYER_COLOR = {
            { 0.72f, 0.01f, 0.03f, 0.32f },
            { 0.95f, 0.05f, 0.07f, 0.55f },
            { 1f, 0.48f, 0.45f, 0.80f },
    };
    /**
     * Per-layer multipliers on a stroke's half width, so the outer layer is 3x as wide as given
     * and the core 0.6x.
     */
    private static final float[] LAYER_WIDTH = { 3.0f, 1.5f, 0.6f };

    /**
     * Rings skip layer 0 and draw only the body and core layers.
     */
    private static final int RING_FIRST_LAYER = 1;
    private static final int RING_SEGMENTS = 64;

    /**
     * Every third mark (i % 3 == 0) is major, giving 8 major and 16 minor marks.
     */
    private static final int MARK_COUNT = 24;
    /**
     * Canvas pixel size in blocks; the zone centre and radius are snapped to this grid.
     */
    private static final double CELL = 0.25;

    /**
     * Number of alpha steps: step() rounds to multiples of 1/5, and the same count goes to
     * canvas.emit.
     */
    private static final int LEVELS = 5;
    private static final float ZONE_CEILING = 0.88f;
    /**
     * Animation time is floored to multiples of this, e.g. time 7.6 becomes 6, so spins and
     * flicker change every 2 ticks.
     */
    private static final float STEP_TICKS = 2f;

    /**
     * With CELL 0.25 this cap is reached once the circumference needs more than 224 cells, i.e. a
     * radius above about 8.9 blocks.
     */
    private static final int CURTAIN_MAX_COLUMNS = 224;

    /**
     * Angular rates applied to stepped time; the negative rate turns the tick marks against the
     * circle.
     */
    private static final double CIRCLE_SPIN = 0.006;
    private static final double MARK_SPIN = -0.014;
    private static final double HEXAGRAM_SPIN = 0.009;
    /**
     * Curtain height in blocks; it also raises the top of the cull box.
     */
    private static final double CURTAIN_HEIGHT = 2.1;

    private static final int TETHER_SEGMENTS = 10;
    /**
     * caughtIn stops collecting once it holds this many entities.
     */
    private static final int MAX_TETHERS = 14;
    /**
     * Squared ranges compared with squared distances: drawing stops beyond 64 blocks from the
     * camera, particles beyond 48 blocks from the player.
     */
    private static final double RENDER_RANGE_SQR = 64 * 64;
    private static final double PARTICLE_RANGE_SQR = 48 * 48;

    /**
     * Keyed by the zone's caster entity id; lets all frames within one game tick reuse a single
     * entity scan.
     */
    private static final Map<Integer, Caught> CAUGHT = new HashMap<>();

    private record Caught(long tick, List<LivingEntity> entities) {}

    private CrimsonZoneRenderer() {}

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The event fires once per stage, so this filter draws the zones exactly once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) return;
        long gameTime = level.m_46467_();

        Collection<CrimsonZoneClientState.Zone> zones = CrimsonZoneClientState.activeZones(gameTime);
        // With no active zones the whole tether cache is dropped.
        if (zones.isEmpty()) {
            CAUGHT.clear();
            return;
        }

        float partialTick = event.getPartialTick();
        double time = gameTime + partialTick;
        Vec3 camera = event.getCamera().m_90583_();
        PoseStack poseStack = event.getPoseStack();
        // Translating by the negative camera position lets every vertex below be given in world
        // coordinates; the matching pop follows the batch ends.
        poseStack.m_85836_();
        poseStack.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        org.joml.Matrix4f matrix = poseStack.m_85850_().m_252922_();
        // Each batch is fetched right before it is written: fetching another type ends the batch
        // before it, so a consumer kept across that would write to an ended batch.
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();

        for (CrimsonZoneClientState.Zone zone : zones) {
            Entity caster = level.m_6815_(zone.entityId());
            // When the caster is gone or removed, stop is called every frame; the zone keeps its
            // last position and is still drawn while its intensity stays above 0.01.
            if (caster != null && !caster.m_213877_()) {
                follow(level, zone, caster, gameTime, partialTick, time);
            } else {
                zone.stop(gameTime);
            }

            // A zone that has never been positioned has no centre to draw around yet.
            if (!zone.positioned()) continue;
            float intensity = zone.intensity(gameTime, partialTick);
            if (intensity <= 0.01f) continue;

            // The cull box spans 1.2 radii to cover tick marks reaching 1.13 radii, and runs from
            // 1 block below the ground to 1 above the curtain top.
            double reach = zone.radius() * 1.2;
            AABB bounds = new AABB(zone.x() - reach, zone.y() - 1.0, zone.z() - reach,
                    zone.x() + reach, zone.y() + CURTAIN_HEIGHT + 1.0, zone.z() + reach);
            if (!event.getFrustum().m_113029_(bounds)) continue;
            if (camera.m_82531_(zone.x(), zone.y(), zone.z()) > RENDER_RANGE_SQR) continue;

            renderZone(buffers.m_6299_(GroundGlowRenderType.GLOW), matrix, zone, intensity, gameTime, partialTick, time);
            // Tethers need the caster entity, so a zone whose caster has vanished draws only its
            // ground effect.
            if (caster != null) {
                renderTethers(buffers.m_6299_(RenderType.m_110502_()), matrix, level, zone, caster, intensity, gameTime, partialTick, time, camera);
            }
        }

        // Both batches are ended explicitly after the loop, before the pose is popped.
        buffers.m_109912_(GroundGlowRenderType.GLOW);
        buffers.m_109912_(RenderType.m_110502_());
        poseStack.m_85849_();

        // Drops cache entries for zones no longer active; culled or faded zones that are still
        // active keep their entries.
        CAUGHT.keySet().removeIf(id -> zones.stream().noneMatch(z -> z.entityId() == id));
    }

    /**
     * Samples the caster's interpolated feet, re-probes the ground only when the zone asks for it,
     * then moves the zone to the feet's x/z at the stored ground height, so height updates less
     * often than horizontal position.
     */
    private static void follow(ClientLevel level, CrimsonZoneClientState.Zone zone, Entity caster,
                               long gameTime, float partialTick, double time) {
        Vec3 feet = caster.m_20318_(partialTick);
        if (zone.needsGroundProbe(gameTime)) {
            zone.setGround(groundBelow(level, caster, feet), gameTime);
        }
        zone.follow(feet.f_82479_, zone.ground(), feet.f_82481_, time);
    }

    /**
     * Casts a block-collider ray that ignores fluids, from 0.08 above the feet to PROBE_DEPTH
     * below; starting slightly above lets a caster standing exactly on a surface still hit it, and
     * a miss returns the feet height.
     */
    private static double groundBelow(ClientLevel level, Entity caster, Vec3 feet) {
        Vec3 from = new Vec3(feet.f_82479_, feet.f_82480_ + 0.08, feet.f_82481_);
        Vec3 to = new Vec3(feet.f_82479_, feet.f_82480_ - PROBE_DEPTH, feet.f_82481_);
        HitResult hit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return hit.m_6662_() == HitResult.Type.MISS ? feet.f_82480_ : hit.m_82450_().f_82480_;
    }

    private static void renderZone(VertexConsumer builder, org.joml.Matrix4f matrix,
                                   CrimsonZoneClientState.Zone zone, float intensity,
                                   long gameTime, float partialTick, double time) {
        // Only x and z are snapped so canvas pixels line up across frames; y is lifted instead.
        double cx = PixelCanvas.snap(zone.x(), CELL);
        double cy = zone.y() + LIFT;
        double cz = PixelCanvas.snap(zone.z(), CELL);

        float phase = zone.phase();
        float age = (float) (time - zone.startTick());
        double stepped = Math.floor(time / STEP_TICKS) * STEP_TICKS;

        // The radius grows from 25% to full over the first 12 ticks: at age 6, drawn is 0.5, ease
        // gives 0.75, and a radius of 4 becomes 4 * 0.8125 = 3.25.
        float drawn = Mth.m_14036_(age / 12f, 0f, 1f);
        double radius = PixelCanvas.snap(zone.radius() * (0.25 + 0.75 * ease(drawn)), CELL);

        // toPulse counts down to the next pulse and sincePulse up from the last: with 45.5 ticks
        // left, toPulse is 5.5 and sincePulse 14.5, and when toPulse reaches 0 sincePulse wraps to
        // 0, giving flash 1.
        float toPulse = wrap((float) (zone.endTick() - time), PULSE_TICKS);
        float sincePulse = wrap(PULSE_TICKS - toPulse, PULSE_TICKS);
        float flash = (float) Math.exp(-sincePulse / 2.6f);
        // Windup ramps from 0 to 1 over the last 3 ticks before a pulse; heat takes the larger of
        // the decaying flash and up to 0.45 of the squared windup.
        float windup = Mth.m_14036_((3f - toPulse) / 3f, 0f, 1f);
        float heat = Math.max(flash, windup * windup * 0.45f);
        float flicker = 0.90f + 0.10f * Mth.m_14031_(wrapPhase(stepped * 0.42 + phase));

        float alpha = intensity * flicker;
        // The per-zone phase offsets each spin so neighbouring zones do not turn in lockstep.
        float circleSpin = wrapPhase(stepped * CIRCLE_SPIN + phase);
        float markSpin = wrapPhase(stepped * MARK_SPIN - phase);
        float hexSpin = wrapPhase(stepped * HEXAGRAM_SPIN + phase * 1.7f);

        // The canvas spans 1.18 radii, enough for major tick marks ending at 1.13.
        PixelCanvas canvas = PixelCanvas.open(CELL, cx, cz, radius * 1.18);

        // Outer ring with 3 brightness waves, middle ring counter-rotating with 5 waves, inner
        // ring static with waveDepth 0 so glowRing skips modulation.
        glowRing(canvas, cx, cz, radius, radius * 0.010, RING_SEGMENTS,
                circleSpin, 3f, wrapPhase(-stepped * 0.11 + phase), 0.35f, alpha, heat);
        glowRing(canvas, cx, cz, radius * 0.62, radius * 0.007, 32,
                -circleSpin, 5f, wrapPhase(stepped * 0.16 + phase), 0.45f, alpha * 0.9f, heat);
        glowRing(canvas, cx, cz, radius * 0.16, radius * 0.006, 24, 0f, 0f, 0f, 0f, alpha * 0.8f, heat);

        // The seal at 0.60 radii fits just inside the middle ring at 0.62.
        seal(canvas, cx, cz, radius * 0.60, hexSpin, alpha, heat);

        for (int i = 0; i < MARK_COUNT; i++) {
            boolean major = i % 3 == 0;
            float angle = wrapPhase(markSpin + i * TAU / MARK_COUNT);
            double cosA = Mth.m_14089_(angle);
            double sinA = Mth.m_14031_(angle);
            double from = radius * 1.03;
            double to = radius * (major ? 1.13 : 1.08);
            float own = 0.6f + 0.4f * Mth.m_14031_(wrapPhase(stepped * 0.2 + i * 1.7 + phase));
            glowStroke(canvas, cx + cosA * from, cz + sinA * from, cx + cosA * to, cz + sinA * to,
                    radius * (major ? 0.008 : 0.005), alpha * own, heat);
        }

        // For 11 ticks after each pulse a ring eases outward while thinning from 1.3 to 0.8 cells
        // and fading quadratically: at sincePulse 5.5, travel is 0.5, the radius 0.75 of full and
        // fade 0.25.
        if (sincePulse < 11f) {
            float travel = sincePulse / 11f;
            float fade = (1f - travel) * (1f - travel);
            canvas.ring(cx, cz, radius * ease(travel), canvas.cellSize() * (1.3 - 0.5 * travel),
                    LAYER_COLOR[2][0], LAYER_COLOR[2][1], LAYER_COLOR[2][2], alpha * 0.7f * fade);
        }

        // Canvas quads and curtain quads go into the same builder, canvas first.
        canvas.emit(builder, matrix, cy, LEVELS, ZONE_CEILING);
        curtain(builder, matrix, cx, cy, cz, radius, alpha, heat, stepped, phase);
    }

    /**
     * Builds a wall of quads around the circle, one column per angular step and up to rows cells
     * high; the time passed in is the stepped time, so the ripple also moves in steps.
     */
    private static void curtain(VertexConsumer b, org.joml.Matrix4f m,
                                double cx, double cy, double cz, double radius,
                                float alpha, float heat, double time, float phase) {
        float[] c = LAYER_COLOR[1];
        // Heat raises the curtain's alpha by up to 1.6x; nearly invisible curtains are skipped
        // entirely.
        float baseAlpha = c[3] * alpha * 0.55f * (1f + heat * 0.6f);
        if (baseAlpha <= 0.004f) return;

        // About one column per cell of circumference, clamped to 32..224: a radius of 3 gives
        // round(18.85 / 0.25) = 75 columns.
        int columns = Mth.m_14045_((int) Math.round(TAU * radius / CELL), 32, CURTAIN_MAX_COLUMNS);
        int rows = Math.max(2, Mth.m_14165_(CURTAIN_HEIGHT * 4.0));
        double step = TAU / columns;
        double rowHeight = CURTAIN_HEIGHT / rows;
        // The radius the wall tapers toward as its rows rise, so the curtain leans slightly
        // inward.
        double top = radius * 0.94;

        for (int i = 0; i < columns; i++) {
            float from = (float) (step * i);
            float to = (float) (step * (i + 1));

            // Two travelling waves at different angular frequencies shape each column; after
            // clamping to 0..1, standing covers between 62% and 100% of the rows, giving the top
            // edge its ripple.
            float wave = 0.55f + 0.45f * Mth.m_14031_(wrapPhase(from * 4.0 - time * 0.24 + phase))
                    * Mth.m_14031_(wrapPhase(from * 7.0 + time * 0.11));
            wave = Mth.m_14036_(wave, 0f, 1f);
            int standing = Math.max(1, Math.round(rows * (0.62f + 0.38f * wave)));

            double cosF = Mth.m_14089_(from), sinF = Mth.m_14031_(from);
            double cosT = Mth.m_14089_(to), sinT = Mth.m_14031_(to);
            for (int row = 0; row < standing; row++) {
                float rise = row / (float) rows;
                // Alpha falls with height and is stepped to fifths, so cells whose value rounds
                // below 0.1 vanish and are skipped.
                float cellAlpha = step(baseAlpha * wave * (1f - rise * rise * 0.85f), LEVELS);
                if (cellAlpha <= 0.006f) continue;

                double inner = Mth.m_14139_(row / (double) rows, radius, top);
                double outer = Mth.m_14139_((row + 1) / (double) rows, radius, top);
                double y0 = cy + row * rowHeight;
                double y1 = y0 + rowHeight;

                quad3(b, m,
                        cx + cosF * inner, y0, cz + sinF * inner,
                        cx + cosT * inner, y0, cz + sinT * inner,
                        cx + cosT * outer, y1, cz + sinT * outer,
                        cx + cosF * outer, y1, cz + sinF * outer,
                        c[0], c[1], c[2], cellAlpha, cellAlpha);
            }
        }
    }

    /**
     * Draws the central glyph: a filled disc with a bright rim, two perpendicular bars through the
     * centre, a chord offset above the disc centre and four diagonal spokes, each drawn as a wide
     * body stroke under a narrow core stroke, all turned by spin.
     */
    private static void seal(PixelCanvas canvas, double cx, double cz, double radius,
                             float spin, float alpha, float heat) {
        if (alpha <= 0.004f || radius <= 0.0) return;

        float bodyAlpha = layerAlpha(1, alpha, heat);
        float coreAlpha = layerAlpha(2, alpha, heat);
        double pixel = canvas.cellSize();

        // a is the spin direction and b is a rotated a quarter turn, giving an orthonormal basis
        // for the bars and chord.
        double cosO = Math.cos(spin), sinO = Math.sin(spin);
        double ax = cosO, az = sinO;
        double bx = -sinO, bz = cosO;

        double disc = radius * 0.52;
        canvas.disc(cx, cz, disc, LAYER_COLOR[1][0], LAYER_COLOR[1][1], LAYER_COLOR[1][2], bodyAlpha);
        canvas.ring(cx, cz, disc, Math.max(pixel * 0.6, radius * 0.045),
                LAYER_COLOR[2][0], LAYER_COLOR[2][1], LAYER_COLOR[2][2], coreAlpha);

        double reach = radius;
        // Floors in cell fractions keep strokes visible on small seals: at radius 1.8, 0.055 * 1.8
        // = 0.099 is raised to 0.70 * 0.25 = 0.175.
        double pierce = Math.max(pixel * 0.70, radius * 0.055);
        for (double[] axis : new double[][] { { ax, az }, { bx, bz } }) {
            canvas.stroke(cx - axis[0] * reach, cz - axis[1] * reach,
                    cx + axis[0] * reach, cz + axis[1] * reach,
                    pierce * 2.0, LAYER_COLOR[1][0], LAYER_COLOR[1][1], LAYER_COLOR[1][2], bodyAlpha);
            canvas.stroke(cx - axis[0] * reach, cz - axis[1] * reach,
                    cx + axis[0] * reach, cz + axis[1] * reach,
                    pierce, LAYER_COLOR[2][0], LAYER_COLOR[2][1], LAYER_COLOR[2][2], coreAlpha);
        }

        // The chord spans 1.6 disc radii and sits 0.42 disc radii along b.
        double chord = disc * 0.80;
        double lift = disc * 0.42;
        canvas.stroke(cx - ax * chord + bx * lift, cz - az * chord + bz * lift,
                cx + ax * chord + bx * lift, cz + az * chord + bz * lift,
                Math.max(pixel * 0.50, radius * 0.035),
                LAYER_COLOR[2][0], LAYER_COLOR[2][1], LAYER_COLOR[2][2], coreAlpha * 0.85f);

        // Spokes sit at 45 degrees between the bars, from 0.72 to 1.02 radii; the core stroke
        // stops 0.06 radii short so the body shows at the tip.
        for (int i = 0; i < 4; i++) {
            double angle = spin + Math.PI / 4.0 + i * Math.PI / 2.0;
            double dcos = Math.cos(angle), dsin = Math.sin(angle);
            double from = radius * 0.72;
            double to = radius * 1.02;
            canvas.stroke(cx + dcos * from, cz + dsin * from, cx + dcos * to, cz + dsin * to,
                    Math.max(pixel * 0.9, radius * 0.075),
                    LAYER_COLOR[1][0], LAYER_COLOR[1][1], LAYER_COLOR[1][2], bodyAlpha);
            canvas.stroke(cx + dcos * from, cz + dsin * from,
                    cx + dcos * (to - radius * 0.06), cz + dsin * (to - radius * 0.06),
                    Math.max(pixel * 0.5, radius * 0.035),
                    LAYER_COLOR[2][0], LAYER_COLOR[2][1], LAYER_COLOR[2][2], coreAlpha * 0.9f);
        }
    }

    /**
     * Clamps to 1 and rounds to the nearest multiple of 1/levels: 0.33 with 5 levels gives
     * round(1.65) = 2, i.e. 0.4; non-positive input gives 0.
     */
    private static float step(float value, int levels) {
        if (value <= 0f) return 0f;
        return Math.round(Math.min(1f, value) * levels) / (float) levels;
    }

    /**
     * Skipped while intensity is below 0.35 or the zone is closing; each tether runs from a point
     * above the caster's interpolated position to one above the victim's.
     */
    private static void renderTethers(VertexConsumer b, org.joml.Matrix4f m, ClientLevel level,
                                      CrimsonZoneClientState.Zone zone, Entity caster, float intensity,
                                      long gameTime, float partialTick, double time, Vec3 camera) {
        if (intensity < 0.35f || zone.closing()) return;
        List<LivingEntity> caught = caughtIn(level, zone, caster, gameTime);
        if (caught.isEmpty()) return;

        Vec3 heart = caster.m_20318_(partialTick).m_82520_(0, caster.m_20206_() * 0.62, 0);
        for (LivingEntity victim : caught) {
            if (!victim.m_6084_()) continue;
            Vec3 target = victim.m_20318_(partialTick).m_82520_(0, victim.m_20206_() * 0.55, 0);
            // Victims for which victim.m_7307_(caster) holds get a lighter two-layer tether at 75%
            // alpha, others a three-layer crimson one.
            boolean ally = victim.m_7307_(caster);

            Vec3[] path = buildTether(heart, target, time, victim.m_19879_(), ally);
            float[] shape = new float[path.length];
            for (int i = 0; i < path.length; i++) {
                // Width profile from 0.35 at the caster end to 1.0 at the victim end; at t = 0.5
                // it is 0.35 + 0.65 * 0.616, about 0.75.
                double t = (double) i / (path.length - 1);
                shape[i] = (float) (0.35 + 0.65 * Math.pow(t, 0.7));
            }

            float fade = intensity * (ally ? 0.75f : 1.0f);
            if (ally) {
                GlowRibbon.emitStrip(b, m, path, shape, 0.055f, camera, 1.0f, 0.35f, 0.42f, 0.30f * fade);
                GlowRibbon.emitStrip(b, m, path, shape, 0.020f, camera, 1.0f, 0.80f, 0.82f, 0.65f * fade);
            } else {
                GlowRibbon.emitStrip(b, m, path, shape, 0.075f, camera, 0.70f, 0.01f, 0.03f, 0.34f * fade);
                GlowRibbon.emitStrip(b, m, path, shape, 0.032f, camera, 0.95f, 0.05f, 0.07f, 0.60f * fade);
                GlowRibbon.emitStrip(b, m, path, shape, 0.012f, camera, 1.0f, 0.45f, 0.40f, 0.85f * fade);
            }
        }
    }

    /**
     * Returns TETHER_SEGMENTS + 1 points on the straight line, pushed by two waves along side and
     * up axes scaled by sin(pi * t), so both endpoints stay fixed; non-allies also sag downward,
     * and a near-zero length returns just the two endpoints.
     */
    private static Vec3[] buildTether(Vec3 from, Vec3 to, double time, int seed, boolean ally) {
        Vec3 delta = to.m_82546_(from);
        double length = delta.m_82553_();
        if (length < 1.0e-4) return new Vec3[] { from, to };
        Vec3 forward = delta.m_82490_(1.0 / length);
        Vec3 side = GlowRibbon.perpendicular(forward);
        Vec3 up = forward.m_82537_(side).m_82541_();

        // Amplitude and sag grow with length and are capped: a 5-block tether gets amplitude 0.37
        // and sag 0.45.
        double amplitude = Math.min(0.55, 0.12 + length * 0.05);
        double sag = ally ? 0.0 : Math.min(0.6, length * 0.09);
        // Seeding with the victim id keeps several tethers from moving in lockstep.
        double crawl = time * (ally ? 0.10 : 0.22) + seed * 1.7;

        Vec3[] points = new Vec3[TETHER_SEGMENTS + 1];
        for (int i = 0; i <= TETHER_SEGMENTS; i++) {
            double t = i / (double) TETHER_SEGMENTS;
            Vec3 base = from.m_82549_(delta.m_82490_(t));
            double envelope = Math.sin(Math.PI * t);
            double a = Math.sin(crawl + t * 6.0) * amplitude * envelope;
            double b = Math.cos(crawl * 1.31 + t * 4.4) * amplitude * 0.7 * envelope;
            points[i] = base.m_82549_(side.m_82490_(a)).m_82549_(up.m_82490_(b)).m_82520_(0, -sag * envelope, 0);
        }
        return points;
    }

    /**
     * Scans a box from 3 blocks below to 4 above the zone, then keeps only entities within the
     * radius on x/z, excluding the caster and entities failing the m_6084_ and m_5833_ checks; the
     * returned list is the cached object itself.
     */
    private static List<LivingEntity> caughtIn(ClientLevel level, CrimsonZoneClientState.Zone zone,
                                               Entity caster, long gameTime) {
        Caught cached = CAUGHT.get(zone.entityId());
        // Only a scan from the same game tick is reused, so entity membership refreshes once per
        // tick.
        if (cached != null && cached.tick() == gameTime) return cached.entities();

        double radius = zone.radius();
        AABB box = new AABB(zone.x() - radius, zone.y() - 3.0, zone.z() - radius,
                zone.x() + radius, zone.y() + 4.0, zone.z() + radius);
        List<LivingEntity> found = new ArrayList<>();
        for (LivingEntity entity : level.m_45976_(LivingEntity.class, box)) {
            if (entity == caster || !entity.m_6084_() || entity.m_5833_()) continue;
            double dx = entity.m_20185_() - zone.x();
            double dz = entity.m_20189_() - zone.z();
            if (dx * dx + dz * dz > radius * radius) continue;
            found.add(entity);
            // Which entities make the cap depends on the order the level returns them.
            if (found.size() >= MAX_TETHERS) break;
        }
        CAUGHT.put(zone.entityId(), new Caught(gameTime, found));
        return found;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick at the end phase, and not while there is no level or player or
        // while m_91104_ holds.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || minecraft.f_91074_ == null || minecraft.m_91104_()) return;
        long gameTime = level.m_46467_();

        Collection<CrimsonZoneClientState.Zone> zones = CrimsonZoneClientState.activeZones(gameTime);
        if (zones.isEmpty()) return;

        RandomSource random = level.f_46441_;
        Vec3 viewer = minecraft.f_91074_.m_20182_();
        for (CrimsonZoneClientState.Zone zone : zones) {
            if (!zone.positioned()) continue;
            if (viewer.m_82531_(zone.x(), zone.y(), zone.z()) > PARTICLE_RANGE_SQR) continue;

            double radius = zone.radius();
            // Closing zones shed one drop per tick instead of three.
            int drops = zone.closing() ? 1 : 3;
            for (int i = 0; i < drops; i++) {
                float angle = random.m_188501_() * TAU;
                // Drops fall on a band from 0.9 to 1.05 radii, between 0.2 and 2.3 blocks above
                // the ground.
                double distance = radius * (0.9 + random.m_188501_() * 0.15);
                level.m_7106_(ModParticles.BLOOD_DROP.get(),
                        zone.x() + Mth.m_14089_(angle) * distance,
                        zone.y() + 0.2 + random.m_188500_() * 2.1,
                        zone.z() + Mth.m_14031_(angle) * distance,
                        0, -0.06, 0);
            }

            if (random.m_188501_() < 0.5f) {
                float angle = random.m_188501_() * TAU;
                // Taking the square root of a uniform value spreads mist evenly over the disc's
                // area instead of bunching it at the centre.
                double distance = radius * Math.sqrt(random.m_188501_());
                level.m_7106_(ModParticles.BLOOD_MIST.get(),
                        zone.x() + Mth.m_14089_(angle) * distance,
                        zone.y() + 0.1 + random.m_188500_() * 0.8,
                        zone.z() + Mth.m_14031_(angle) * distance,
                        0, 0.015, 0);
            }

            if (random.m_188501_() < 0.35f) {
                float angle = random.m_188501_() * TAU;
                // Rising drops start on the circle at 0.6 radii, the same fraction at which the
                // seal is drawn.
                double distance = radius * 0.6;
                level.m_7106_(ModParticles.BLOOD_DROP.get(),
                        zone.x() + Mth.m_14089_(angle) * distance,
                        zone.y() + 0.06,
                        zone.z() + Mth.m_14031_(angle) * distance,
                        0, 0.05 + random.m_188500_() * 0.04, 0);
            }
        }
    }

    /**
     * Draws the same segment once per colour layer, widest dim layer first and narrow bright core
     * last, skipping layers whose alpha is negligible.
     */
    private static void glowStroke(PixelCanvas canvas, double x1, double z1, double x2, double z2,
                                   double halfWidth, float alpha, float heat) {
        if (alpha <= 0.004f) return;
        for (int layer = 0; layer < LAYER_COLOR.length; layer++) {
            float[] color = LAYER_COLOR[layer];
            float layerAlpha = layerAlpha(layer, alpha, heat);
            if (layerAlpha <= 0.004f) continue;
            canvas.stroke(x1, z1, x2, z2, halfWidth * LAYER_WIDTH[layer],
                    color[0], color[1], color[2], layerAlpha);
        }
    }

    /**
     * Draws the ring as segments arcs per layer, skipping layer 0; with waveDepth 0.35 each
     * segment's alpha is scaled between 0.65 and 1.0 by the wave.
     */
    private static void glowRing(PixelCanvas canvas, double cx, double cz, double radius,
                                 double halfWidth, int segments, float rotation,
                                 float waveFrequency, float wavePhase, float waveDepth,
                                 float alpha, float heat) {
        if (alpha <= 0.004f || radius <= 0.0) return;
        float step = TAU / segments;
        for (int layer = RING_FIRST_LAYER; layer < LAYER_COLOR.length; layer++) {
            float[] color = LAYER_COLOR[layer];
            float layerAlpha = layerAlpha(layer, alpha, heat);
            if (layerAlpha <= 0.004f) continue;
            double width = halfWidth * LAYER_WIDTH[layer];
            for (int i = 0; i < segments; i++) {
                float from = rotation + step * i;
                float to = from + step;
                float segmentAlpha = layerAlpha;
                if (waveDepth > 0f) {
                    float wave = 0.5f + 0.5f * Mth.m_14031_(wrapPhase(from * waveFrequency + wavePhase));
                    segmentAlpha *= (1f - waveDepth) + waveDepth * wave;
                }
                if (segmentAlpha <= 0.004f) continue;
                canvas.arc(cx, cz, radius, width, from, to,
                        color[0], color[1], color[2], segmentAlpha);
            }
        }
    }

    /**
     * Heat boosts the core layer far more than the others: at heat 1 the core is 2.6x and the
     * other layers 1.55x.
     */
    private static float layerAlpha(int layer, float alpha, float heat) {
        return LAYER_COLOR[layer][3] * alpha * (1f + heat * (layer == 2 ? 1.6f : 0.55f));
    }

    /**
     * Emits one quad; the first two vertices use a1 and the last two a2, so alpha can grade from
     * one edge to the opposite one.
     */
    private static void quad3(VertexConsumer b, org.joml.Matrix4f m,
                              double x1, double y1, double z1,
                              double x2, double y2, double z2,
                              double x3, double y3, double z3,
                              double x4, double y4, double z4,
                              float r, float g, float bl, float a1, float a2) {
        GroundGlow.vertex(b, m, x1, y1, z1, r, g, bl, a1);
        GroundGlow.vertex(b, m, x2, y2, z2, r, g, bl, a1);
        GroundGlow.vertex(b, m, x3, y3, z3, r, g, bl, a2);
        GroundGlow.vertex(b, m, x4, y4, z4, r, g, bl, a2);
    }

    /**
     * Quadratic ease-out: 0.5 becomes 0.75.
     */
    private static float ease(float progress) {
        float left = 1f - progress;
        return 1f - left * left;
    }

    /**
     * Java's % keeps the sign of the dividend, so negatives are shifted into [0, period): -3 % 20
     * is -3, giving 17.
     */
    private static float wrap(float value, float period) {
        float wrapped = value % period;
        return wrapped < 0f ? wrapped + period : wrapped;
    }

    /**
     * Wraps in double before narrowing, so large game-time products keep their fractional part
     * instead of losing it to float precision.
     */
    private static float wrapPhase(double phase) {
        double wrapped = phase % TAU;
        return (float) (wrapped < 0 ? wrapped + TAU : wrapped);
    }
}
