/*
 * Draws a swirling smoke cloud and a dark ground pool for each active shadow cloud, once per frame
 * after entities. The handler resolves each cloud's anchor and keeps the cloud and its pool anchor
 * following it. It probes the ground when the pool asks for it, frustum-culls the cloud and keeps
 * those with enough density. It then submits every pool in one dark batch, and then the puffs in
 * twelve batches, one per smoke texture frame. Puff shapes come from one static table shared by
 * all clouds. Each cloud differs only by its seed-derived phase and swirl, its density and its
 * wake positions.
 */
package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.taldania.marrelics.client.GroundAnchor;
import com.taldania.marrelics.client.ShadowDanceCloudClientState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "marrelics", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ShadowCloudRenderer {

    private static final int FRAME_COUNT = 12;
    /**
     * One render type per smoke texture frame, indexed by frame number, so each puff can be
     * batched with the texture matching its current life stage.
     */
    private static final RenderType[] FRAMES = new RenderType[FRAME_COUNT];

    static {
        for (int i = 0; i < FRAME_COUNT; i++) {
            FRAMES[i] = ShadowSmokeRenderType.smoke(new ResourceLocation(
                    "minecraft", "textures/particle/big_smoke_" + i + ".png"));
        }
    }

    private static final float TAU = (float) (Math.PI * 2.0);

    private static final float BASE_RADIUS = 1.65F;

    private static final float DOME_HEIGHT = 2.05F;

    /**
     * One puff's fixed parameters. angle and angleSpeed orbit it around the cloud, radius and
     * height place it, and half is its quad half-size. It repeats every cycle ticks, shifted by
     * cycleOffset. rise and out grow height and radius over a life. bob adds vertical wobble,
     * sheen scales the light glint, and drift is passed to the cloud's wakeAt to pick where along
     * the wake it sits.
     */
    private record Puff(int kind, float angle, float angleSpeed, float radius, float height,
                        float half, int cycle, int cycleOffset, float spin, float spinSpeed,
                        float rise, float out, float bobPhase, float bobSpeed,
                        float sheenPhase, float sheen, float drift) {}

    /**
     * Horizontal radius of the dome outline at a height fraction, BASE_RADIUS * (1 - h^2)^0.62. It
     * is 1.65 at h = 0, about 1.38 at h = 0.5 and 0 at h = 1, so puffs narrow toward the top.
     */
    private static float profile(float heightFraction) {
        return BASE_RADIUS * (float) Math.pow(1.0 - heightFraction * heightFraction, 0.62);
    }

    /**
     * Built once when the class initialises and shared by every cloud, so per-frame cost is only
     * transforming these puffs.
     */
    private static final Puff[] PUFFS = buildPuffs();

    /**
     * Builds three groups in order from a fixed seed constant. Core puffs sit at half the profile
     * radius, low to mid height, and are large and slow. Shell puffs sit on 70–100% of the
     * profile, with heights biased toward the base by a power of 1.35 and scaled by 0.88. Wisps
     * sit at the base rim, with large rise, out and drift, and bobSpeed 0, so they do not bob.
     */
    private static Puff[] buildPuffs() {
        RandomSource random = RandomSource.m_216335_(0x5EEDCAFEL);
        List<Puff> puffs = new ArrayList<>(CORE_COUNT + SHELL_COUNT + WISP_COUNT);
        for (int i = 0; i < CORE_COUNT; i++) {
            float heightFraction = 0.06F + random.m_188501_() * 0.49F;
            puffs.add(new Puff(CORE, random.m_188501_() * TAU,
                    0.018F + random.m_188501_() * 0.022F,
                    0.5F * profile(heightFraction) * (float) Math.pow(random.m_188501_(), 0.7),
                    heightFraction * DOME_HEIGHT, 0.5F + random.m_188501_() * 0.25F,
                    34 + random.m_188503_(22), random.m_188503_(64), random.m_188501_() * TAU,
                    (0.01F + random.m_188501_() * 0.02F) * (random.m_188499_() ? 1F : -1F),
                    0.12F + random.m_188501_() * 0.08F, 0.05F,
                    random.m_188501_() * TAU, 0.05F + random.m_188501_() * 0.04F,
                    random.m_188501_() * TAU, 0.1F + random.m_188501_() * 0.15F,
                    random.m_188501_() * 0.22F));
        }
        for (int i = 0; i < SHELL_COUNT; i++) {
            float heightFraction = (float) Math.pow(random.m_188501_(), 1.35) * 0.88F;
            // Shiny puffs get sheen 1, which makes their glint in renderPuffs at full strength.
            boolean shiny = i % 4 == 0; // every 4th shell puff catches the light
            puffs.add(new Puff(SHELL, random.m_188501_() * TAU,
                    0.030F + random.m_188501_() * 0.040F,
                    profile(heightFraction) * (0.7F + random.m_188501_() * 0.3F),
                    heightFraction * DOME_HEIGHT, 0.32F + random.m_188501_() * 0.18F,
                    30 + random.m_188503_(19), random.m_188503_(64), random.m_188501_() * TAU,
                    (0.012F + random.m_188501_() * 0.024F) * (random.m_188499_() ? 1F : -1F),
                    0.2F + random.m_188501_() * 0.15F, 0.15F,
                    random.m_188501_() * TAU, 0.05F + random.m_188501_() * 0.04F,
                    random.m_188501_() * TAU, shiny ? 1F : 0.2F + random.m_188501_() * 0.25F,
                    0.08F + random.m_188501_() * 0.42F));
        }
        for (int i = 0; i < WISP_COUNT; i++) {
            puffs.add(new Puff(WISP, random.m_188501_() * TAU,
                    0.045F + random.m_188501_() * 0.040F,
                    BASE_RADIUS * (0.85F + random.m_188501_() * 0.25F),
                    (0.02F + random.m_188501_() * 0.18F) * DOME_HEIGHT,
                    0.20F + random.m_188501_() * 0.12F,
                    24 + random.m_188503_(17), random.m_188503_(64), random.m_188501_() * TAU,
                    (0.016F + random.m_188501_() * 0.028F) * (random.m_188499_() ? 1F : -1F),
                    0.7F + random.m_188501_() * 0.5F,
                    0.42F, random.m_188501_() * TAU, 0.0F, random.m_188501_() * TAU,
                    0.5F + random.m_188501_() * 0.5F,
                    0.25F + (float) Math.pow(random.m_188501_(), 1.2) * 0.55F));
        }
        return puffs.toArray(new Puff[0]);
    }

    /**
     * These are compile-time constants, so buildPuffs can read them even though PUFFS is
     * initialised above their declarations.
     */
    private static final int CORE_COUNT = 18;
    private static final int SHELL_COUNT = 26;
    private static final int WISP_COUNT = 16;
    /**
     * Kind values double as indexes into TINTS and ALPHAS.
     */
    private static final int CORE = 0;
    private static final int SHELL = 1;
    private static final int WISP = 2;

    private static final float MIN_ALPHA = 0.1F;
    /**
     * Puffs closer to the camera than NEAR_CULL plus their half-size are dropped. Between that and
     * NEAR_FADE plus half-size they fade in, which keeps quads from filling the screen when the
     * camera is inside the cloud.
     */
    private static final double NEAR_CULL = 1.35;
    private static final double NEAR_FADE = 2.35;

    private static final float[][] TINTS = {
            {0.050F, 0.043F, 0.085F}, {0.105F, 0.085F, 0.165F}, {0.125F, 0.100F, 0.200F},
    };
    private static final float[] ALPHAS = {0.82F, 0.72F, 0.62F};

    /**
     * Maps life in [0,1) to a texture frame. Core puffs use only frames 2..7; life 0.5 gives 2 + 2
     * = 4. Other kinds run through 0..11; life 0.5 gives frame 6. The min guards the top end.
     */
    private static int frameOf(int kind, float life) {
        if (kind == CORE) return Math.min(FRAME_COUNT - 5, 2 + (int) (life * 5.99F));
        return Math.min(FRAME_COUNT - 1, (int) (life * FRAME_COUNT));
    }

    /**
     * Fade-in lasts the first 1/7 of life, or 1/10 for wisps. After the tail point (0.60 core,
     * 0.68 otherwise) alpha falls linearly to 0.12 at life 1. For a shell at life 0.84, (0.84 -
     * 0.68) / 0.32 = 0.5, so remain is 1 - 0.44 = 0.56.
     */
    private static float envelope(int kind, float life) {
        float in = Math.min(1.0F, life * (kind == WISP ? 10.0F : 7.0F));
        float tail = kind == CORE ? 0.60F : 0.68F;
        float remain = life <= tail ? 1.0F : 1.0F - 0.88F * (life - tail) / (1.0F - tail);
        return in * remain;
    }

    /**
     * Sheen and pool animation read time rounded down to a multiple of this, so they advance in
     * 2-tick steps. Time 7.3 becomes 6.
     */
    private static final float STEP_TICKS = 2.0F;

    /**
     * Per-frame result of the visibility pass, so density and pool fade are computed once per
     * cloud and reused across all thirteen batches.
     */
    private record VisibleCloud(ShadowDanceCloudClientState.Cloud cloud, float density,
                                float poolFade) {}

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Only the after-entities stage draws; the handler returns at once for every other stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) return;
        long gameTime = level.m_46467_();
        Collection<ShadowDanceCloudClientState.Cloud> clouds =
                ShadowDanceCloudClientState.activeClouds(gameTime);
        if (clouds.isEmpty()) return;
        float partialTick = event.getPartialTick();
        double time = gameTime + partialTick;
        double stepped = Math.floor(time / STEP_TICKS) * STEP_TICKS;
        Vec3 cameraPos = event.getCamera().m_90583_();

        Vector3f left = event.getCamera().m_252775_();
        Vector3f above = event.getCamera().m_253028_();
        Vec3 right = new Vec3(-left.x(), -left.y(), -left.z());
        Vec3 up = new Vec3(above.x(), above.y(), above.z());

        LocalPlayer self = minecraft.f_91074_;

        List<VisibleCloud> visible = new ArrayList<>(clouds.size());
        for (ShadowDanceCloudClientState.Cloud cloud : clouds) {
            // The local player's own cloud is anchored from the player using partialTick. Other
            // clouds use their streamed position at the interpolated time, and a null anchor skips
            // the cloud.
            Vec3 anchor = self != null && self.m_20148_().equals(cloud.owner())
                    ? self.m_20318_(partialTick)
                    : cloud.streamedPosition(time);
            if (anchor == null) continue;
            // follow runs before center() is read for the bounds check and before wakeAt is read
            // when the puffs are drawn.
            cloud.follow(anchor, time);
            GroundAnchor pool = cloud.poolAnchor();
            // The ray cast runs only when the pool anchor says a probe is due, not every frame.
            if (pool.needsGroundProbe(gameTime)) pool.setGround(groundBelow(level, anchor), gameTime);
            pool.follow(anchor.f_82479_, pool.ground(), anchor.f_82481_, time);
            // The pool fades with the anchor's height above ground, reaching zero at 3.5 blocks.
            // An anchor 1.75 above ground gives 0.5.
            float poolFade = (float) Mth.m_14008_(1.0 - Math.max(0.0, anchor.f_82480_ - pool.ground()) / 3.5, 0.0, 1.0);
            Vec3 center = cloud.center();
            // The box reaches down to whichever is lower, the cloud centre or the pool, minus 0.8.
            // A pool below the cloud therefore still keeps the cloud from being culled.
            double low = Math.min(center.f_82480_, pool.y()) - 0.80;
            AABB bounds = new AABB(center.f_82479_ - 2.9, low, center.f_82481_ - 2.9,
                    center.f_82479_ + 2.9, center.f_82480_ + 3.0, center.f_82481_ + 2.9);
            if (!event.getFrustum().m_113029_(bounds)) continue;
            float density = cloud.density(gameTime, partialTick);
            if (density > 0.01F) visible.add(new VisibleCloud(cloud, density, poolFade));
        }
        if (visible.isEmpty()) return;

        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();
        // Pool vertices are built in world coordinates from the anchor, so their matrix carries
        // the camera offset. This pose change is undone before the puff matrix is taken, because
        // puffs subtract cameraPos themselves.
        poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);
        Matrix4f poolMatrix = poseStack.m_85850_().m_252922_();
        VertexConsumer dark = buffers.m_6299_(DarkGlowRenderType.DARK);
        for (VisibleCloud entry : visible) {
            renderPool(dark, poolMatrix, entry.cloud(), entry.density(), entry.poolFade(), stepped);
        }
        // The dark batch is ended before any smoke batch is requested, so pool geometry is
        // submitted first.
        buffers.m_109912_(DarkGlowRenderType.DARK);
        poseStack.m_85849_();

        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        // Frame is the outer loop so each texture's batch receives puffs from every visible cloud.
        // renderPuffs emits only the puffs whose current frame equals this one.
        for (int frame = 0; frame < FRAME_COUNT; frame++) {
            VertexConsumer consumer = buffers.m_6299_(FRAMES[frame]);
            for (VisibleCloud entry : visible) {
                renderPuffs(consumer, matrix, entry.cloud(), entry.density(), frame, time, stepped,
                        cameraPos, right, up);
            }
        }
        for (RenderType layer : FRAMES) buffers.m_109912_(layer);
    }

    /**
     * Casts from 0.08 above the feet to PROBE_DEPTH below, hitting block colliders and ignoring
     * fluids. A miss, or having no local player to pass to the ClipContext, returns feet minus
     * PROBE_DEPTH.
     */
    private static double groundBelow(ClientLevel level, Vec3 feet) {
        LocalPlayer viewer = Minecraft.m_91087_().f_91074_;
        if (viewer == null) return feet.f_82480_ - PROBE_DEPTH;
        Vec3 from = new Vec3(feet.f_82479_, feet.f_82480_ + 0.08, feet.f_82481_);
        Vec3 to = new Vec3(feet.f_82479_, feet.f_82480_ - PROBE_DEPTH, feet.f_82481_);
        HitResult hit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, viewer));
        return hit.m_6662_() == HitResult.Type.MISS
                ? feet.f_82480_ - PROBE_DEPTH : hit.m_82450_().f_82480_;
    }

    private static void renderPuffs(VertexConsumer consumer, Matrix4f matrix,
                                    ShadowDanceCloudClientState.Cloud cloud, float density,
                                    int targetFrame, double time, double stepped, Vec3 cameraPos,
                                    Vec3 right, Vec3 up) {
        // The low 10 bits of the seed set a starting phase in [0, TAU], and the lowest bit sets
        // the orbit direction, so clouds sharing PUFFS still look different.
        float phase = (cloud.seed() & 0x3FF) / 1023.0F * TAU;
        float swirl = (cloud.seed() & 1) == 0 ? 1F : -1F;
        // burst = 1 - (1 - d)^2 rises quickly with density. At d = 0.5, burst is 0.75 and spread
        // is 0.22 + 0.78 * 0.75 = 0.805.
        float burst = 1.0F - (1.0F - density) * (1.0F - density);
        float spread = 0.22F + 0.78F * burst;
        float lift = 0.35F + 0.65F * burst;

        for (Puff puff : PUFFS) {
            // Life is the puff's position in its own cycle, in [0,1). cycleOffset keeps puffs from
            // restarting together.
            float life = (float) ((time + puff.cycleOffset()) % puff.cycle() / puff.cycle());
            if (frameOf(puff.kind(), life) != targetFrame) continue;
            float alpha = ALPHAS[puff.kind()] * envelope(puff.kind(), life) * density;
            if (alpha < MIN_ALPHA) continue;

            // Size grows from 0.72 to about 1.27 times half across a life.
            float half = puff.half() * (0.72F + 0.55F * life);
            float radius = (puff.radius() + puff.out() * life) * spread;
            float height = (puff.height() + puff.rise() * (float) Math.pow(life, 1.1)) * lift;
            if (puff.bobSpeed() > 0) {
                height += 0.06F * Mth.m_14031_(wrapPhase(time * puff.bobSpeed() + puff.bobPhase()));
            }
            float angle = wrapPhase(puff.angle() + phase + time * puff.angleSpeed() * swirl);
            Vec3 base = cloud.wakeAt(puff.drift());
            double x = base.f_82479_ + radius * Mth.m_14089_(angle) - cameraPos.f_82479_;
            double y = base.f_82480_ + height - cameraPos.f_82480_;
            double z = base.f_82481_ + radius * Mth.m_14031_(angle) - cameraPos.f_82481_;

            // Worked case: with half 0.5, cull is 1.85 (1.85^2 = 3.4225) and fade is 2.85 (2.85^2
            // = 8.1225). A puff at squared distance 5.77 keeps about half its alpha.
            double cull = NEAR_CULL + half;
            double fade = NEAR_FADE + half;
            double cullSqr = cull * cull;
            double distanceSqr = x * x + y * y + z * z;
            if (distanceSqr < cullSqr) continue;
            double fadeSqr = fade * fade;
            if (distanceSqr < fadeSqr) {
                alpha *= (float) ((distanceSqr - cullSqr) / (fadeSqr - cullSqr));
                if (alpha < MIN_ALPHA) continue;
            }

            // The cube sharpens the wave into a narrow highlight. The stepped time makes the
            // highlight sweep around the cloud in 2-tick steps.
            float wave = 0.5F + 0.5F * Mth.m_14031_(wrapPhase(angle * 2.0 - stepped * 0.11 + puff.sheenPhase()));
            float glint = wave * wave * wave * puff.sheen();
            float[] tint = TINTS[puff.kind()];
            // The glint adds most to blue and least to green, and each channel is capped at 1.
            float red = Math.min(1.0F, tint[0] + 0.30F * glint);
            float green = Math.min(1.0F, tint[1] + 0.13F * glint);
            float blue = Math.min(1.0F, tint[2] + 0.52F * glint);
            float spin = wrapPhase(puff.spin() + time * puff.spinSpeed());
            emitPuff(consumer, matrix, x, y, z, half, spin, right, up, red, green, blue,
                    Math.min(1.0F, alpha));
        }
    }

    private static final double POOL_CELL = 0.25;
    private static final double POOL_RADIUS = 2.15;
    private static final float POOL_ALPHA = 0.50F;
    private static final int POOL_LEVELS = 4;
    private static final float POOL_CEILING = 0.62F;
    private static final double LIFT = 0.019;
    private static final double PROBE_DEPTH = 5.0;

    /**
     * Rasterises a wobbling disc into a PixelCanvas of POOL_CELL cells centred on the snapped pool
     * anchor. Each cell gets a colour that brightens toward the rim and an alpha that falls off
     * from the centre. The canvas then emits the disc at the anchor height plus LIFT.
     */
    private static void renderPool(VertexConsumer consumer, Matrix4f matrix,
                                   ShadowDanceCloudClientState.Cloud cloud, float density,
                                   float poolFade, double stepped) {
        GroundAnchor anchor = cloud.poolAnchor();
        if (!anchor.positioned()) return;
        float strength = density * poolFade;
        if (strength <= 0.02F) return;

        float phase = (cloud.seed() & 0x3FF) / 1023.0F * TAU;
        float burst = 1.0F - (1.0F - density) * (1.0F - density);
        double cx = PixelCanvas.snap(anchor.x(), POOL_CELL);
        double cz = PixelCanvas.snap(anchor.z(), POOL_CELL);
        double cy = anchor.y() + LIFT;
        // The pool widens with burst, from 30% of POOL_RADIUS at zero density to the full radius.
        // A radius that snaps below one cell draws nothing.
        double radius = PixelCanvas.snap(POOL_RADIUS * (0.30 + 0.70 * burst), POOL_CELL);
        if (radius < POOL_CELL) return;

        PixelCanvas canvas = PixelCanvas.open(POOL_CELL, cx, cz, radius * 1.20);
        for (int iz = 0; iz < canvas.side(); iz++) {
            double dz = canvas.centreZ(iz) - cz;
            for (int ix = 0; ix < canvas.side(); ix++) {
                double dx = canvas.centreX(ix) - cx;
                double distance = Math.sqrt(dx * dx + dz * dz);
                // The edge wobble reaches at most 9% + 5% = 14% beyond radius, so cells past 1.16
                // * radius can be rejected before atan2.
                if (distance > radius * 1.16) continue;
                double angle = Math.atan2(dz, dx);
                double edge = radius * (1.0
                        + 0.09 * Mth.m_14031_(wrapPhase(angle * 3.0 + stepped * 0.10 + phase))
                        + 0.05 * Mth.m_14031_(wrapPhase(angle * 5.0 - stepped * 0.16 + 1.7 * phase)));
                double t = distance / edge;
                if (t >= 1.0) continue;

                // The envelope stays near 1 through most of the disc and drops sharply near the
                // edge, because of the 2.4 power.
                float envelope = (float) (1.0 - Math.pow(t, 2.4));
                // The rim ramps from 0 at t = 0.55 to 1 at the edge; t = 0.775 gives 0.5. rimWave
                // then scales it between 0.35 and 1 around the circle.
                float rim = (float) Mth.m_14008_((t - 0.55) / 0.45, 0.0, 1.0);
                float rimWave = 0.5F + 0.5F * Mth.m_14031_(wrapPhase(angle * 2.0 - stepped * 0.13 + phase));
                rim *= 0.35F + 0.65F * rimWave;
                canvas.add(ix, iz, 0.012F + 0.110F * rim, 0.010F + 0.045F * rim,
                        0.026F + 0.200F * rim, envelope * POOL_ALPHA * strength);
            }
        }
        canvas.emit(consumer, matrix, cy, POOL_LEVELS, POOL_CEILING);
    }

    /**
     * Brings any phase, negative included, into [0, TAU) before it is passed to the sine and
     * cosine helpers.
     */
    private static float wrapPhase(double phase) {
        double wrapped = phase % TAU;
        return (float) (wrapped < 0 ? wrapped + TAU : wrapped);
    }

    private static final float[][] CORNERS =
            new float[][]{{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
    /**
     * Bottom corners take v = 1 and top corners v = 0, so the texture is not drawn upside down on
     * the camera-facing quad.
     */
    private static final float[][] CORNER_UV =
            new float[][]{{0, 1}, {1, 1}, {1, 0}, {0, 0}};

    /**
     * Builds one camera-facing quad. Each unit corner is rotated by spin, scaled by half and laid
     * out along right and up, which are the camera's axes with left negated into right.
     */
    private static void emitPuff(VertexConsumer consumer, Matrix4f matrix,
                                 double x, double y, double z, float half, float spin,
                                 Vec3 right, Vec3 up,
                                 float red, float green, float blue, float alpha) {
        float cos = Mth.m_14089_(spin);
        float sin = Mth.m_14031_(spin);
        for (int corner = 0; corner < 4; corner++) {
            float cornerX = CORNERS[corner][0];
            float cornerY = CORNERS[corner][1];
            float offsetX = (cornerX * cos - cornerY * sin) * half;
            float offsetY = (cornerX * sin + cornerY * cos) * half;
            consumer.m_252986_(matrix,
                            (float) (x + right.f_82479_ * offsetX + up.f_82479_ * offsetY),
                            (float) (y + right.f_82480_ * offsetX + up.f_82480_ * offsetY),
                            (float) (z + right.f_82481_ * offsetX + up.f_82481_ * offsetY))
                    .m_7421_(CORNER_UV[corner][0], CORNER_UV[corner][1])
                    .m_85950_(red, green, blue, alpha)
                    .m_85969_(0xF000F0) // full-bright lightmap
                    .m_5752_();
        }
    }

    private ShadowCloudRenderer() {}
}
