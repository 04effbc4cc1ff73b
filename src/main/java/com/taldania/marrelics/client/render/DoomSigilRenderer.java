/*
 * Draws glowing pentagram circles on the ground under entities tracked by DoomSigilClientState,
 * and spawns particles and a sound around them. Every frame, after entities are drawn, each active
 * sigil is moved to its entity's interpolated position, faded by its intensity and culled against
 * the frustum. What is left is drawn as strokes and rings on a PixelCanvas and sent in one GLOW
 * batch. Every client tick, the same sigils spawn embers, a one-off cast burst, and a burst with a
 * sound on each pulse. The Sigil objects are the shared state: the render pass writes their ground
 * height, radius and position, and the tick pass reads ground and radius back, so particles use
 * values from the latest frame.
 */
package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.taldania.marrelics.client.DoomSigilClientState;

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
 * Registers the static handlers on the Forge event bus, on the client side only.
 */
@Mod.EventBusSubscriber(modid = "marrelics", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DoomSigilRenderer {
    /**
     * A full turn in radians, kept as a float so angle sums can be passed to Mth's float sine and
     * cosine.
     */
    private static final float TAU = (float) (Math.PI * 2.0);

    private static final double LIFT = 0.021;                      // приподнят над полом, чтобы не спорить с ним по глубине
    private static final double PROBE_DEPTH = 5.0;                 // на сколько вниз ищем опору
    /**
     * Both passes derive pulses from this period counted back from the sigil's end tick: rendering
     * through toPulse and the tick handler through floorMod. This keeps the flash and the particle
     * burst on the same tick.
     */
    private static final float PULSE_TICKS = 20.0F;                // период пульса в тиках

    // слои свечения: цвет RGBA и относительная ширина штриха
    private static final float[][] LAYER_COLOR = {
            { 0.95F, 0.06F, 0.02F, 0.30F },   // 0: широкий красный ореол
            { 1.00F, 0.28F, 0.03F, 0.52F },   // 1: оранжевый
            { 1.00F, 0.78F, 0.42F, 0.80F }    // 2: светлое ядро
    };
    /**
     * These multiply each stroke's base width. For a base width of 0.02 the halo is 0.064, the
     * orange layer 0.032 and the core 0.013.
     */
    private static final float[] LAYER_WIDTH = { 3.2F, 1.6F, 0.65F };

    // кольца рисуются без внешнего ореола
    private static final int RING_FIRST_LAYER = 1;

    /**
     * With every fourth mark drawn as a rune, indices 0, 4, 8, 12 and 16 give 5 long runes among
     * the 20 marks.
     */
    private static final int GLYPH_COUNT = 20;                     // черт рун по окружности

    /**
     * Both the circle's centre and its radius are snapped to this 1/8-block grid.
     */
    private static final double CELL = 0.125;                      // размер клетки пиксельной маски
    private static final int LEVELS = 6;                           // число уровней при выводе маски

    private static final float SIGIL_CEILING = 0.92F;
    private static final float STEP_TICKS = 2.0F;                  // шаг анимации в тиках
    /**
     * The star turns once in about 503 ticks (TAU / 0.0125). The negative glyph speed turns the
     * runes the other way, about twice as fast.
     */
    private static final double STAR_SPIN = 0.0125;                // скорость вращения звезды, рад/тик
    private static final double GLYPH_SPIN = -0.026;               // скорость вращения рун, рад/тик
    private static final double PARTICLE_RANGE_SQR = 1600.0;      // частицы — только в 40 блоках от игрока

    private DoomSigilRenderer() {
    }

    // === отрисовка ===

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The event fires once for each stage of a frame, so without this check the circles would
        // be built several times per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;

        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;

        // Game time in whole ticks; time adds the partial tick so the motion between two ticks
        // stays smooth.
        long gameTime = level.m_46467_();
        Collection<DoomSigilClientState.Sigil> sigils = DoomSigilClientState.activeSigils(gameTime);
        if (sigils.isEmpty()) return;

        float partialTick = event.getPartialTick();
        double time = gameTime + partialTick;

        Vec3 camera = event.getCamera().m_90583_();
        PoseStack poseStack = event.getPoseStack();
        // The pose is pushed only after every early return, so it is always popped at the end.
        // Translating by the negative camera position lets world coordinates be written directly.
        poseStack.m_85836_();
        poseStack.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);

        Matrix4f pose = poseStack.m_85850_().m_252922_();
        MultiBufferSource.BufferSource buffer = mc.m_91269_().m_110104_();
        // A single consumer is shared by all sigils and is flushed once after the loop.
        VertexConsumer consumer = buffer.m_6299_(GroundGlowRenderType.GLOW);

        for (DoomSigilClientState.Sigil sigil : sigils) {
            Entity entity = level.m_6815_(sigil.entityId());
            // While the entity is missing, stop is called again on every frame. The sigil keeps
            // drawing at its last position until its intensity falls to the cutoff.
            if (entity == null || entity.m_213877_()) {
                sigil.stop(gameTime);         // цели больше нет — круг гаснет
            } else {
                followEntity(level, sigil, entity, gameTime, partialTick, time);
            }
            // A sigil that has never been given a position has nothing to draw.
            if (!sigil.positioned()) continue;

            float intensity = sigil.intensity(gameTime, partialTick);
            if (intensity <= 0.01F) continue;

            // грубые границы для отсечения по фрустуму
            double reach = sigil.radius() * 3.1;
            AABB box = new AABB(
                    sigil.x() - reach, sigil.y() - 0.5, sigil.z() - reach,
                    sigil.x() + reach, sigil.y() + 0.5, sigil.z() + reach);
            if (!event.getFrustum().m_113029_(box)) continue;

            renderSigil(consumer, pose, sigil, intensity, gameTime, partialTick, time);
        }

        // The batch is flushed before the pop, while the camera translation is still applied.
        buffer.m_109912_(GroundGlowRenderType.GLOW);
        poseStack.m_85849_();
    }

    /** Ведёт круг за целью с учётом частичного тика. */
    private static void followEntity(ClientLevel level, DoomSigilClientState.Sigil sigil, Entity entity,
                                     long gameTime, float partialTick, double time) {
        // The position is interpolated with the partial tick, so the circle moves in step with the
        // entity as it is drawn.
        Vec3 pos = entity.m_20318_(partialTick);

        // опору ищем лучом не на каждом кадре, а когда круг попросит
        if (sigil.needsGroundProbe(gameTime)) {
            // The ray is cast only when the sigil asks for it. The result is stored together with
            // the tick on which it was found.
            sigil.setGround(groundBelow(level, entity, pos), gameTime);
        }

        // The radius is twice the entity's width, clamped to the range 1.3 to 6. A width of 0.6
        // gives 1.2, which becomes 1.3; a width of 4 gives 8, which becomes 6.
        float radius = Mth.m_14036_(entity.m_20205_() * 2.0F, 1.3F, 6.0F);
        sigil.updateRadius(radius);

        // The height comes from the stored ground, not from the entity's y, so the circle stays on
        // the floor while the entity is in the air.
        sigil.follow(pos.f_82479_, sigil.ground(), pos.f_82481_, time);
    }

    /** Высота пола под ногами цели; если луч ничего не нашёл — высота ног. */
    private static double groundBelow(ClientLevel level, Entity entity, Vec3 pos) {
        // The ray starts 0.08 above the feet so that a floor the entity stands exactly on lies
        // inside the ray. It reaches PROBE_DEPTH blocks down.
        Vec3 from = new Vec3(pos.f_82479_, pos.f_82480_ + 0.08, pos.f_82481_);
        Vec3 to = new Vec3(pos.f_82479_, pos.f_82480_ - PROBE_DEPTH, pos.f_82481_);
        HitResult hit = level.m_45547_(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        // If nothing is hit within reach, the circle falls back to foot height.
        return hit.m_6662_() == HitResult.Type.MISS ? pos.f_82480_ : hit.m_82450_().f_82480_;
    }

    // === сборка круга ===

    private static void renderSigil(VertexConsumer consumer, Matrix4f pose, DoomSigilClientState.Sigil sigil,
                                    float alpha, long gameTime, float partialTick, double time) {
        // Only x and z are snapped. The height is lifted by LIFT and not snapped.
        double cx = PixelCanvas.snap(sigil.x(), CELL);
        double cy = sigil.y() + LIFT;
        double cz = PixelCanvas.snap(sigil.z(), CELL);

        float seed = sigil.phase();
        float spawn = sigil.spawn(gameTime, partialTick);              // появление: 0 → 1
        float decay = sigil.dissipation(gameTime, partialTick);        // распад: 0 → 1

        // анимация идёт шагами по STEP_TICKS
        double stepT = Math.floor(time / STEP_TICKS) * STEP_TICKS;

        // toPulse is the number of ticks until the next pulse, in the range [0, 20). For an end
        // tick of 1000 and a time of 987.5, toPulse is 12.5 and sincePulse is 7.5. Exactly on a
        // pulse, toPulse is 0 and wrap turns 20 into 0.
        float toPulse = wrap((float) (sigil.endTick() - time), PULSE_TICKS);
        float sincePulse = wrap(PULSE_TICKS - toPulse, PULSE_TICKS);
        // pulse is 1 right at a pulse and falls off quickly: at sincePulse 7.5 it is exp(-3.125),
        // about 0.044.
        float pulse = (float) Math.exp(-sincePulse / 2.4F);            // вспышка сразу после пульса
        // windup rises from 0 at 3.5 ticks before a pulse to 1 at the pulse. At toPulse 1.75 it is
        // 0.5, so its share of hot is 0.5 * 0.25 = 0.125.
        float windup = Mth.m_14036_((3.5F - toPulse) / 3.5F, 0.0F, 1.0F);
        float hot = Math.max(pulse, 0.5F * windup * windup);           // накал перед пульсом и после него
        {
            // The two sine terms scale alpha by between 0.75 and 1.05, and change only in 2-tick
            // steps.
            float slow = 0.9F + 0.1F * Mth.m_14031_(wrapPhase(stepT * 0.55 + seed))
                    + 0.05F * Mth.m_14031_(wrapPhase(stepT * 1.9 + seed * 2.3));
            alpha = alpha * slow;
        }

        // The radius grows by up to 45% as the sigil dissipates and by 5% at a pulse. For a sigil
        // radius of 2, spawn 1, decay 0.5 and pulse 0, the value is 2 * 1.225 = 2.45 before it is
        // snapped to the grid.
        float radius = (float) PixelCanvas.snap(sigil.radius() * overshoot(spawn) * (1.0F + 0.45F * decay)
                * (1.0F + 0.05F * pulse), CELL);

        // звезда и руны вращаются в разные стороны, при появлении докручиваются на место
        float starRot = wrapPhase(stepT * STAR_SPIN + seed + settle(spawn) * 3.4);
        // settle starts at 1 on spawn, so the star begins 3.4 rad out of place and the runes 5.0
        // rad the other way. Both unwind to their resting angles as spawn reaches 1.
        float glyphRot = wrapPhase(stepT * GLYPH_SPIN - seed - settle(spawn) * 5.0);

        // The star's points sit at 98.5% of the radius, just inside the rim. pix is the stroke
        // base width, 2% of the radius.
        double clean = radius * 0.985;
        double pix = radius * 0.02;

        // The widest shape drawn is the spawn wave, which approaches 2.9 times the radius. That
        // stays below the 3.05 times the radius passed here.
        PixelCanvas canvas = PixelCanvas.open(CELL, cx, cz, radius * 3.05);

        // пентаграмма: каждая вершина соединена с вершиной через одну
        for (int i = 0; i < 5; i++) {
            // The -π/2 offset puts the first vertex at -z. Joining vertex i to vertex (i+2) mod 5
            // traces the star instead of a pentagon; for example, i=3 joins to vertex 0.
            double a1 = starRot - 1.5707964F + i * TAU / 5.0;
            double a2 = starRot - 1.5707964F + ((i + 2) % 5) * TAU / 5.0;
            glowStroke(canvas,
                    cx + Math.cos(a1) * clean, cz + Math.sin(a1) * clean,
                    cx + Math.cos(a2) * clean, cz + Math.sin(a2) * clean, pix, alpha, hot);
        }

        // внешний обод и внутреннее кольцо
        glowRing(canvas, cx, cz, radius, radius * 0.018, alpha, hot);
        // 0.382 is the ratio of the circumradius of a pentagram's inner pentagon to its outer
        // radius. This ring therefore passes through the points where the star's lines cross.
        glowRing(canvas, cx, cz, radius * 0.382, radius * 0.012, alpha * 0.85F, hot);

        // руны: черты по внешней дуге, каждая четвёртая длиннее и толще
        for (int i = 0; i < GLYPH_COUNT; i++) {
            boolean rune = i % 4 == 0;
            // The marks are spaced TAU/20 apart, which is 18 degrees.
            float a = wrapPhase(glyphRot + i * TAU / GLYPH_COUNT);
            double dx = Mth.m_14089_(a), dz = Mth.m_14031_(a);
            // Every mark starts at 1.16 times the radius. Runes reach out to 1.34 times the
            // radius, the other marks to 1.25.
            double i1 = radius * 1.16, o1 = radius * (rune ? 1.34 : 1.25);
            double w = radius * (rune ? 0.016 : 0.01);

            // Each mark gets its own phase from i * 1.7, so its brightness factor moves between
            // 0.1 and 1.0 independently of the others.
            float flick = 0.55F + 0.45F * Mth.m_14031_(wrapPhase(stepT * 0.24 + i * 1.7 + seed));
            glowStroke(canvas, cx + dx * i1, cz + dz * i1, cx + dx * o1, cz + dz * o1, w, alpha * flick, hot);
        }

        // язычки пламени на концах лучей звезды
        for (int i = 0; i < 5; i++) {
            // These use the same angles as the star's vertices, so each flame starts at a point of
            // the star.
            float a = wrapPhase(starRot - 1.5707964F + i * TAU / 5.0F);
            float flick = 0.6F + 0.4F * Mth.m_14031_(wrapPhase(stepT * 0.42 + i * 2.1 + seed));
            double dx = Mth.m_14089_(a), dz = Mth.m_14031_(a);
            // flick ranges from 0.2 to 1.0, which makes the flame 0.074 to 0.13 times the radius
            // long. Its alpha factor ranges from 0.8 to 1.0.
            double len = radius * (0.06 + 0.07 * flick);
            glowStroke(canvas, cx + dx * clean, cz + dz * clean,
                    cx + dx * (clean + len), cz + dz * (clean + len),
                    radius * 0.04, alpha * (0.75F + 0.25F * flick), hot);
        }

        // расходящаяся волна после пульса
        if (sincePulse < 9.0F) {
            float p = sincePulse / 9.0F;
            float fade = (1.0F - p) * (1.0F - p);
            canvas.ring(cx, cz, radius * (0.45 + 1.55 * ease(p)), canvas.cellSize() * (1.4 - 0.6 * p),
                    LAYER_COLOR[1][0], LAYER_COLOR[1][1], LAYER_COLOR[1][2], alpha * 0.6F * fade);
        }
        // волна при появлении круга
        float lifeT = (float) (time - sigil.startTick());
        // The spawn wave lasts 14 ticks from the start tick and spreads from 0.3 to 2.9 times the
        // radius.
        if (lifeT < 14.0F) {
            float p = lifeT / 14.0F;
            float fade = (1.0F - p) * (1.0F - p);
            canvas.ring(cx, cz, radius * (0.3 + 2.6 * ease(p)), canvas.cellSize() * (2.2 - 1.2 * p),
                    LAYER_COLOR[2][0], LAYER_COLOR[2][1], LAYER_COLOR[2][2], alpha * 0.8F * fade);
        }

        // Everything drawn on the canvas so far is emitted together at height cy.
        canvas.emit(consumer, pose, cy, LEVELS, SIGIL_CEILING);
    }

    // === свечение ===

    /** Штрих из всех слоёв свечения, от широкого ореола к узкому ядру. */
    private static void glowStroke(PixelCanvas canvas, double x1, double z1, double x2, double z2,
                                   double width, float strokeAlpha, float heat) {
        // Strokes whose alpha is at or below 0.004 are skipped, both as a whole here and per layer
        // below.
        if (strokeAlpha <= 0.004F) return;
        for (int i = 0; i < LAYER_COLOR.length; i++) {
            float[] color = LAYER_COLOR[i];
            float alpha = layerAlpha(i, strokeAlpha, heat);
            if (alpha <= 0.004F) continue;
            canvas.stroke(x1, z1, x2, z2, width * LAYER_WIDTH[i],
                    color[0], color[1], color[2], alpha);
        }
    }

    /** Альфа слоя; накал сильнее всего усиливает ядро. */
    private static float layerAlpha(int layer, float alpha, float heat) {
        // The core gains 1.7 times the heat and the other layers 0.6 times. With an alpha of 1 and
        // heat 0.1, the halo gets 0.318 and the core 0.936.
        return LAYER_COLOR[layer][3] * alpha * (1.0F + heat * (layer == 2 ? 1.7F : 0.6F));
    }

    private static void glowRing(PixelCanvas canvas, double cx, double cz, double radius,
                                 double width, float alpha, float heat) {
        if (alpha <= 0.004F || radius <= 0) return;
        // Starting at RING_FIRST_LAYER leaves the wide red halo off the rings.
        for (int i = RING_FIRST_LAYER; i < LAYER_COLOR.length; i++) {
            float[] color = LAYER_COLOR[i];
            float layerAlpha = layerAlpha(i, alpha, heat);
            if (layerAlpha <= 0.004F) continue;
            canvas.ring(cx, cz, radius, width * LAYER_WIDTH[i],
                    color[0], color[1], color[2], layerAlpha);
        }
    }

    // === искры ===

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so particles spawn once per tick.
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Nothing is spawned without a level or a local player, or when m_91104_ returns true.
        if (level == null || mc.f_91074_ == null || mc.m_91104_()) return;

        long gameTime = level.m_46467_();
        Collection<DoomSigilClientState.Sigil> sigils = DoomSigilClientState.activeSigils(gameTime);
        if (sigils.isEmpty()) return;

        RandomSource random = level.f_46441_;
        Vec3 eye = mc.f_91074_.m_20182_();
        for (DoomSigilClientState.Sigil sigil : sigils) {
            Entity entity = level.m_6815_(sigil.entityId());
            // Unlike the render pass, a missing entity is simply skipped here; stop is not called.
            if (entity == null) continue;

            double x = entity.m_20185_(), z = entity.m_20189_();
            // The probed ground from the render pass is used when there is one; otherwise the
            // entity's y.
            double y = sigil.hasGround() ? sigil.ground() : entity.m_20186_();
            if (eye.m_82531_(x, y, z) > PARTICLE_RANGE_SQR) continue;

            float radius = sigil.radius();
            // On the tick the cast burst is consumed, it replaces that tick's embers and pulse
            // burst.
            if (sigil.consumeCastBurst(gameTime)) {
                castBurst(level, random, x, y, z, radius, entity.m_20206_());
                continue;
            }

            embers(level, random, x, y, z, radius);

            // всплеск на каждом пульсе, пока круг не начал распадаться
            if (sigil.dissipation(gameTime, 0.0F) <= 0.0F
                    && Math.floorMod(sigil.endTick() - gameTime, (long) PULSE_TICKS) == 0L) {
                pulseBurst(level, random, x, y, z, radius);
            }
        }
    }

    /** Постоянные искры по ободу и редкие частицы внутри круга. */
    private static void embers(ClientLevel level, RandomSource random, double x, double y, double z,
                               float radius) {
        // Two sparks spawn every tick, in a band from 0.92 to 1.22 times the radius.
        for (int i = 0; i < 2; i++) {
            float angle = random.m_188501_() * TAU;
            double distance = radius * (0.92 + random.m_188501_() * 0.30);
            level.m_7106_(ParticleTypes.f_175834_,
                    x + Mth.m_14089_(angle) * distance, y + 0.04, z + Mth.m_14031_(angle) * distance,
                    0, 0.015 + random.m_188501_() * 0.03, 0);
        }
        // There is a 55% chance each tick of a particle somewhere inside the circle, and a 30%
        // chance of one in the band from 0.5 to 1.1 times the radius.
        if (random.m_188501_() < 0.55F) {
            float angle = random.m_188501_() * TAU;
            double distance = radius * random.m_188501_();
            level.m_7106_(ParticleTypes.f_123783_,
                    x + Mth.m_14089_(angle) * distance, y + 0.10 + random.m_188501_() * 0.6,
                    z + Mth.m_14031_(angle) * distance, 0, 0.01, 0);
        }
        if (random.m_188501_() < 0.30F) {
            float angle = random.m_188501_() * TAU;
            double distance = radius * (0.5 + random.m_188501_() * 0.6);
            level.m_7106_(ParticleTypes.f_123755_,
                    x + Mth.m_14089_(angle) * distance, y + 0.05, z + Mth.m_14031_(angle) * distance,
                    0, 0.012, 0);
        }
    }

    /** Всплеск при наложении круга: кольцо частиц наружу, столб над целью, облачка. */
    private static void castBurst(ClientLevel level, RandomSource random, double x, double y, double z,
                                  float radius, float height) {
        // кольцо из 44 частиц, разлетающихся от центра
        for (int i = 0; i < 44; i++) {
            // The 44 particles are evenly spaced, about 8.2 degrees apart. They start at 0.55
            // times the radius and move outward at a horizontal speed of 0.22.
            float angle = i * TAU / 44;
            double px = Mth.m_14089_(angle), pz = Mth.m_14031_(angle);
            level.m_7106_(ParticleTypes.f_123744_,
                    x + px * radius * 0.55, y + 0.06, z + pz * radius * 0.55,
                    px * 0.22, 0.03 + random.m_188500_() * 0.05, pz * 0.22);
        }
        // The column rises at least 1 block, or 0.8 above the entity's height if that is taller.
        double h = Math.max(1.0, height + 0.8);
        for (int i = 0; i < 26; i++) {
            float angle = random.m_188501_() * TAU;
            double distance = radius * 0.35 * random.m_188501_();
            level.m_7106_(ParticleTypes.f_123745_,
                    x + Mth.m_14089_(angle) * distance, y + random.m_188500_() * h,
                    z + Mth.m_14031_(angle) * distance, 0, 0.16 + random.m_188500_() * 0.10, 0);
        }
        for (int i = 0; i < 18; i++) {
            float angle = random.m_188501_() * TAU;
            double distance = radius * (0.2 + random.m_188501_() * 0.9);
            level.m_7106_(ParticleTypes.f_123755_,
                    x + Mth.m_14089_(angle) * distance, y + 0.10 + random.m_188500_() * 0.7,
                    z + Mth.m_14031_(angle) * distance, 0, 0.06, 0);
        }
        // These 6 are scattered over a square as wide as the radius, centred on the entity.
        for (int i = 0; i < 6; i++) {
            level.m_7106_(ParticleTypes.f_123756_, x + (random.m_188500_() - 0.5) * radius, y + 0.15,
                    z + (random.m_188500_() - 0.5) * radius, 0, 0, 0);
        }
    }

    /** Пульс: фонтанчики на вершинах звезды, искры по ободу, вспышка в центре и звук. */
    private static void pulseBurst(ClientLevel level, RandomSource random, double x, double y, double z,
                                   float radius) {
        // по фонтанчику на каждой вершине звезды
        for (int c = 0; c < 5; c++) {
            // These use the star's -π/2 offset but not its rotation, so the fountains sit at
            // unrotated vertices at 0.92 times the radius.
            float angle = c * TAU / 5.0F - 1.5707964F;
            double cx = x + Mth.m_14089_(angle) * radius * 0.92;
            double cz = z + Mth.m_14031_(angle) * radius * 0.92;
            for (int i = 0; i < 3; i++) {
                level.m_7106_(ParticleTypes.f_123744_, cx, y + 0.05, cz,
                        (random.m_188500_() - 0.5) * 0.02, 0.10 + random.m_188500_() * 0.09,
                        (random.m_188500_() - 0.5) * 0.02);
            }
        }
        // искры по ободу, разлетающиеся наружу
        for (int i = 0; i < 14; i++) {
            float angle = random.m_188501_() * TAU;
            double distance = radius * (0.85 + random.m_188501_() * 0.25);
            level.m_7106_(ParticleTypes.f_175834_, x + Mth.m_14089_(angle) * distance, y + 0.05,
                    z + Mth.m_14031_(angle) * distance,
                    Mth.m_14089_(angle) * 0.03, 0.05 + random.m_188500_() * 0.05, Mth.m_14031_(angle) * 0.03);
        }
        level.m_7106_(ParticleTypes.f_123756_, x, y + 0.1, z, 0, 0, 0);
        level.m_7785_(x, y, z, SoundEvents.f_11874_,
                SoundSource.HOSTILE, 0.22F, 0.5F, false);
    }

    // === кривые ===

    /** Выезд с перелётом: при o < 1 величина проскакивает за 1 и возвращается. */
    private static float overshoot(float o) {
        // Results for o = 0, 0.5 and 0.576 are 0.2, 1.075 and about 1.084, the peak. From the peak
        // the curve settles back to 1 at o = 1.
        if (o >= 1.0F) return 1.0F;
        float t = o - 1.0F;
        return 1.0F + 2.2F * t * t * t + 1.4F * t * t;
    }

    /** Остаток появления: 1 в начале, 0 когда круг встал на место. */
    private static float settle(float s) {
        // For example, s = 0.5 gives 0.25.
        float r = 1.0F - s;
        return r * r;
    }

    /**
     * This is a quadratic ease-out: ease(0.5) = 0.75, and ease(1) = 1.
     */
    private static float ease(float t) {
        float r = 1.0F - t;
        return 1.0F - r * r;
    }

    // === служебное ===

    private static float wrap(float value, float period) {
        // Java's % keeps the sign of the dividend, so a negative remainder is shifted into [0,
        // period). For example, wrap(-3, 20) is 17.
        float v = value % period;
        return v < 0 ? v + period : v;
    }

    /**
     * Phases are wrapped into [0, TAU) in double precision before narrowing to float, which keeps
     * large stepT values from losing precision in the float sine.
     */
    private static float wrapPhase(double phase) {
        double v = phase % TAU;
        return (float) (v < 0 ? v + TAU : v);
    }
}
