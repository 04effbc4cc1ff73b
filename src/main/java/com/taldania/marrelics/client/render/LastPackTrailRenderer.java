/*
 * Draws the Last Pack visuals from LastPackTrailClientState once per frame, at the after-entities
 * render stage. Hunts draw glowing paw-print quads on the ground. Each release also draws fading
 * prints and poses one spectral wolf per trace: it rises from the ground, runs along the older
 * prints to a spot beside the target, leaps and bites, then dissolves. Poses are gathered into a
 * list while the track batch is open, and drawn in a second batch once that one is finished. The
 * pose stack is shifted by the negative camera position first, so all later geometry is given in
 * world coordinates.
 */
package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.taldania.marrelics.client.LastPackTrailClientState;
import com.taldania.marrelics.client.model.WerewolvesSpectralModel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Draws the Last Pack's paw prints directly on the ground and, when Werewolves is installed,
 * spectral werewolf models running along the trail towards the target.
 */
@Mod.EventBusSubscriber(modid = "marrelics", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LastPackTrailRenderer {
    private static final ResourceLocation TRACK_TEXTURE = new ResourceLocation("marrelics",
        "textures/effect/last_pack_track.png");
    private static final ResourceLocation WOLF_TEXTURE = new ResourceLocation("werewolves",
        "textures/entity/werewolf/survivalist/survivalist_8.png");
    /**
     * Render types are built once from their textures and reused every frame.
     */
    private static final RenderType TRACK_TYPE = RenderType.m_110473_(TRACK_TEXTURE);
    private static final RenderType WEREWOLF_BODY_TYPE = RenderType.m_110473_(WOLF_TEXTURE);
    /**
     * Peak opacity of a wolf, reached only when it is fully materialized and not yet dissolving.
     */
    private static final float GHOST_ALPHA = 0.45F;
    /**
     * Timing constants are in game ticks. The first wolf bites at release age 20, and each later
     * wolf bites 6 ticks after the one before.
     */
    private static final int FIRST_BITE_TICK = 20;
    private static final int BITE_STAGGER_TICKS = 6;
    private static final int MATERIALIZE_TICKS = 8;
    private static final int LEAP_TICKS = 5;
    private static final int DISSOLVE_TICKS = 8;
    /**
     * Run speed is in blocks per tick. Stride length is in blocks per full leg cycle.
     */
    private static final double RUN_SPEED = 0.46D;
    private static final double STRIDE_LENGTH = 3.6D;
    /**
     * Sideways spread between wolves at the start of their run, in blocks. It shrinks to zero by
     * the end of the run.
     */
    private static final double LANE_OFFSET = 0.32D;
    private static final float MODEL_SCALE = 0.8F;
    /** Vertical offset in model units that lowers the model so its paws rest on the ground point. */
    private static final float FOOT_DEPTH = 1.5F;

    /**
     * Created lazily on the first frame that has something to draw, then shared by every wolf.
     * Because the model is shared, each wolf's animate call must come directly before its own
     * render.
     */
    private static WerewolvesSpectralModel werewolfModel;

    /** Posed spectral wolf ready to emit geometry. */
    private record WolfPose(
        Vec3 position, float yaw, float scaleIn, float alpha,
        float stridePhase, float runWeight, float jawOpen, float recoil
    ) {
    }

    private LastPackTrailRenderer() {
    }

    private static void bakeModel() {
        if (werewolfModel == null) {
            werewolfModel = new WerewolvesSpectralModel();
        }
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Nothing is drawn unless a level exists and the werewolves mod is loaded. This check
        // covers the paw prints as well as the wolves.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || !ModList.get().isLoaded("werewolves")) {
            return;
        }
        long gameTime = minecraft.f_91073_.m_46467_();
        List<LastPackTrailClientState.HuntVisual> hunts = LastPackTrailClientState.activeHunts(gameTime);
        List<LastPackTrailClientState.ReleaseVisual> releases = LastPackTrailClientState.activeReleases(gameTime);
        if (hunts.isEmpty() && releases.isEmpty()) {
            return;
        }
        bakeModel();
        float partialTick = event.getPartialTick();
        // Fractional time, so that motion stays smooth between ticks.
        double time = gameTime + partialTick;
        Vec3 camera = event.getCamera().m_90583_();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        PoseStack poseStack = event.getPoseStack();
        // Pushed here and popped at the end of the method, so the camera shift does not leak into
        // later rendering.
        poseStack.m_85836_();
        poseStack.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);

        List<WolfPose> wolves = new ArrayList<>();

        VertexConsumer tracks = buffers.m_6299_(TRACK_TYPE);
        for (LastPackTrailClientState.HuntVisual hunt : hunts) {
            renderTraces(event, poseStack, tracks, hunt.traces(), time, hunt.seed(), 1.0F);
        }
        for (LastPackTrailClientState.ReleaseVisual release : releases) {
            collectRelease(minecraft, event, poseStack, tracks, release, time, partialTick, wolves);
        }
        // Finishes the track batch before the body batch is requested.
        buffers.m_109912_(TRACK_TYPE);

        // Only collectRelease adds poses, so frames with hunts only skip the body batch.
        if (!wolves.isEmpty()) {
            VertexConsumer body = buffers.m_6299_(WEREWOLF_BODY_TYPE);
            for (WolfPose wolf : wolves) {
                renderWerewolf(poseStack, body, wolf);
            }
            buffers.m_109912_(WEREWOLF_BODY_TYPE);
        }

        poseStack.m_85849_();
    }

    private static void collectRelease(Minecraft minecraft, RenderLevelStageEvent event, PoseStack poseStack,
                                       VertexConsumer tracks, LastPackTrailClientState.ReleaseVisual release,
                                       double time, float partialTick, List<WolfPose> wolves) {
        // Age is measured in ticks since release and may be fractional. Releases outside the range
        // 0 to lifeTicks draw nothing.
        float age = (float) (time - release.startedAt());
        if (age < 0.0F || age >= release.lifeTicks()) {
            return;
        }
        List<LastPackTrailClientState.Trace> traces = release.traces();
        int wolfCount = traces.size();
        if (wolfCount == 0) {
            return;
        }
        // A negative target id means there is no target. A failed lookup or a dead target makes
        // the pack head for the release centre.
        Entity target = release.targetId() >= 0 && minecraft.f_91073_ != null
            ? minecraft.f_91073_.m_6815_(release.targetId()) : null;
        boolean targetAlive = target != null && target.m_6084_();
        Vec3 destination = targetAlive ? target.m_20318_(partialTick) : release.releaseCentre();
        // Radius the pack settles around when biting: roughly half the target's width, with a floor.
        double targetRadius = target == null ? 0.25D : Math.max(0.25D, target.m_20205_() * 0.5D);

        // Box around the destination, the centre and every trace, padded by 4 horizontally and 3
        // vertically. If that box is out of view, both the prints and the wolves are skipped.
        AABB bounds = new AABB(destination, release.releaseCentre());
        for (LastPackTrailClientState.Trace trace : traces) {
            bounds = bounds.m_82367_(new AABB(trace.position(), trace.position()));
        }
        if (!event.getFrustum().m_113029_(bounds.m_82377_(4.0D, 3.0D, 4.0D))) {
            return;
        }

        // Prints fade linearly over the release's life. For example, life 100 at age 25 gives
        // 0.75.
        float trackFade = Mth.m_14036_(1.0F - age / release.lifeTicks(), 0.0F, 1.0F);
        renderTraces(event, poseStack, tracks, traces, time, release.seed(), trackFade);

        for (int j = 0; j < wolfCount; j++) {
            // Wolf j starts j traces back from the newest one. The side each wolf converges toward
            // comes from a hash of the seed and wolf index.
            int startTrace = wolfCount - 1 - j;
            // Only the lowest bit of the hash is used, which puts each wolf on the left side or
            // the right side.
            double laneSign = (mix(release.seed() + j * 47) & 1) == 0 ? -1.0D : 1.0D;
            // Example with 3 traces: wolf 0 gets the newest trace plus the final waypoint (2
            // points). Wolf 2 gets all 3 traces plus the waypoint (4 points).
            Vec3[] points = new Vec3[wolfCount - startTrace + 1];
            for (int k = startTrace; k < wolfCount; k++) {
                points[k - startTrace] = traces.get(k).position();
            }
            // Final waypoint: a point short of the target, shifted to this wolf's side, so the wolf
            // stops beside the target instead of on it.
            Vec3 lastTrack = points[points.length - 2];
            // Only horizontal direction is used. When the last print sits on the destination, the
            // +Z direction stands in.
            Vec3 approach = new Vec3(destination.f_82479_ - lastTrack.f_82479_, 0.0D,
                destination.f_82481_ - lastTrack.f_82481_);
            if (approach.m_82556_() < 1.0E-4D) {
                approach = new Vec3(0.0D, 0.0D, 1.0D);
            }
            approach = approach.m_82541_();
            Vec3 approachSide = new Vec3(-approach.f_82481_, 0.0D, approach.f_82479_);
            // Example: a target of width 1.2 gives radius 0.6. The waypoint is then 0.33 blocks
            // short of the target and 0.33 to the wolf's side.
            points[points.length - 1] = destination
                .m_82546_(approach.m_82490_(targetRadius * 0.55D))
                .m_82549_(approachSide.m_82490_(laneSign * targetRadius * 0.55D));
            // Running horizontal path length up to each point, with index 0 at 0. Height
            // differences are ignored.
            double[] cumulative = new double[points.length];
            for (int k = 1; k < points.length; k++) {
                cumulative[k] = cumulative[k - 1] + horizontalDistance(points[k - 1], points[k]);
            }
            double roadLength = cumulative[points.length - 1];
            // Example: wolf 0 with a road of 3.68 gets runTicks 8 and spawnAt 4, so it reaches its
            // bite at 4+8+8 = 20. With a road of 9.2, runTicks 20 would push spawnAt below zero.
            // It clamps to 0, and runTicks becomes 12, which makes the wolf move faster.
            float biteAt = FIRST_BITE_TICK + j * BITE_STAGGER_TICKS;
            // Run time scales with how far this wolf travels, with a floor.
            float runTicks = (float) Math.max(7.0D, roadLength / RUN_SPEED);
            float spawnAt = Math.max(0.0F, biteAt - MATERIALIZE_TICKS - runTicks);
            // If the spawn time was clamped, shorten the run so the bite still lands on biteAt.
            runTicks = biteAt - MATERIALIZE_TICKS - spawnAt;
            float local = age - spawnAt;
            // Each wolf is visible for its own window: materialize, run, then dissolve.
            if (local < 0.0F || local >= MATERIALIZE_TICKS + runTicks + DISSOLVE_TICKS) {
                continue;
            }
            float materialized = smooth(local / MATERIALIZE_TICKS);
            float runLocal = local - MATERIALIZE_TICKS;
            // Fraction stays at 0 while materializing and stays at 1 after arrival, so the wolf
            // waits at the start and then stays at the waypoint.
            float fraction = Mth.m_14036_(runLocal / runTicks, 0.0F, 1.0F);
            double travelled = fraction * roadLength;
            Vec3 onRoad = pointAlong(points, cumulative, travelled);
            // Heading comes from a point 0.9 blocks further along the path. At the end of the road
            // this point clamps onto the wolf itself, and the approach direction is used instead.
            Vec3 ahead = pointAlong(points, cumulative, Math.min(roadLength, travelled + 0.9D));
            Vec3 direction = new Vec3(ahead.f_82479_ - onRoad.f_82479_, 0.0D, ahead.f_82481_ - onRoad.f_82481_);
            if (direction.m_82556_() < 1.0E-4D) {
                direction = approach;
            }
            direction = direction.m_82541_();
            Vec3 side = new Vec3(-direction.f_82481_, 0.0D, direction.f_82479_);
            // The lane offset eases from ±0.32 down to 0, so wolves begin spread out and meet the
            // path's line at the waypoint.
            double lane = laneSign * LANE_OFFSET * (1.0D - smooth(fraction));
            Vec3 position = onRoad.m_82549_(side.m_82490_(lane));
            // Paws sit on the actual ground.
            if (minecraft.f_91073_ != null) {
                position = LastPackTrailClientState.snapToGround(minecraft.f_91073_, position);
            }
            // Leap eases from 0 to 1 over the last 5 run ticks. The hop below is sin(leap·π)·0.36,
            // which peaks at 0.36 blocks when leap is 0.5.
            float leap = smooth((runLocal - (runTicks - LEAP_TICKS)) / LEAP_TICKS);
            // The jaws open shortly before the leap and close over the last 1.4 ticks of the run.
            float jawOpen = smooth((runLocal - (runTicks - LEAP_TICKS - 2.0F)) / 3.0F)
                * (1.0F - smooth((runLocal - (runTicks - 1.4F)) / 1.4F));
            // Recoil after the bite: a quick rear-up, then a settle back.
            float recoil = smooth((runLocal - runTicks) / 2.5F)
                * (1.0F - smooth((runLocal - runTicks - 3.0F) / 4.0F));
            // Full strength during the run, then a linear fall to zero over 8 dissolve ticks.
            float fade = runLocal <= runTicks
                ? 1.0F
                : Mth.m_14036_(1.0F - (runLocal - runTicks) / DISSOLVE_TICKS, 0.0F, 1.0F);
            if (local < MATERIALIZE_TICKS) {
                // Rise up out of the ground while materializing.
                position = position.m_82520_(0.0D, -(1.0D - materialized) * 0.85D, 0.0D);
            }
            if (leap > 0.0F && leap < 1.0F) {
                position = position.m_82520_(0.0D, Mth.m_14031_(leap * 3.1415927F) * 0.36D, 0.0D);
            }
            // Face the actual travel direction.
            float yaw = (float) Math.atan2(direction.f_82479_, direction.f_82481_) + 3.1415927F;
            // Foot speed eases in at the start of the run and tapers during the leap and dissolve.
            float runWeight = Mth.m_14036_(runLocal / 2.0F, 0.0F, 1.0F) * (1.0F - leap * 0.55F) * (0.35F + 0.65F * fade);
            // One full leg cycle per 3.6 blocks travelled. Each wolf's cycle is shifted by 0.37 of
            // a cycle per index, so the wolves do not run in step.
            float stridePhase = (float) (travelled / STRIDE_LENGTH + j * 0.37D) * 6.2831855F;
            // Scale grows from 0.16 to 1.0 while materializing, and shrinks to 0.72 of that as the
            // wolf fades.
            float scaleIn = (0.16F + materialized * 0.84F) * (0.72F + fade * 0.28F);
            float alpha = GHOST_ALPHA * materialized * fade;
            wolves.add(new WolfPose(position, yaw, scaleIn, alpha, stridePhase, runWeight, jawOpen, recoil));
        }
    }

    private static double horizontalDistance(Vec3 a, Vec3 b) {
        double dx = b.f_82479_ - a.f_82479_;
        double dz = b.f_82481_ - a.f_82481_;
        return Math.sqrt((dx * dx) + (dz * dz));
    }

    /**
     * Walks the polyline and interpolates linearly inside the first segment whose cumulative
     * length reaches the distance. Distances at or below 0 return the first point, and distances
     * beyond the end return the last. A zero-length segment returns its end point.
     */
    private static Vec3 pointAlong(Vec3[] points, double[] cumulative, double distance) {
        if (distance <= 0.0D) {
            return points[0];
        }
        for (int k = 1; k < points.length; k++) {
            if (distance <= cumulative[k]) {
                double span = cumulative[k] - cumulative[k - 1];
                double t = span > 1.0E-6D ? (distance - cumulative[k - 1]) / span : 1.0D;
                return points[k - 1].m_165921_(points[k], t);
            }
        }
        return points[points.length - 1];
    }

    /** Renders one spectral wolf with its animation pose via {@link WerewolvesSpectralModel}. */
    private static void renderWerewolf(PoseStack poseStack, VertexConsumer consumer, WolfPose wolf) {
        // Nearly invisible wolves are skipped.
        if (wolf.alpha() <= 0.001F) {
            return;
        }
        poseStack.m_85836_();
        poseStack.m_85837_(wolf.position().f_82479_, wolf.position().f_82480_, wolf.position().f_82481_);
        poseStack.m_252781_(Axis.f_252436_.m_252961_(wolf.yaw()));
        float scale = MODEL_SCALE * wolf.scaleIn();
        // X and Y are mirrored so the model draws upright and facing its yaw. The foot shift that
        // follows is applied after scaling, so it is in model units and scales with the wolf.
        poseStack.m_85841_(-scale, -scale, scale);
        // Shift the origin so the paws plant on the ground.
        poseStack.m_252880_(0.0F, -FOOT_DEPTH, 0.0F);
        werewolfModel.animate(wolf.stridePhase(), wolf.runWeight(), wolf.jawOpen(), wolf.recoil());
        werewolfModel.render(poseStack, consumer, wolf.alpha());
        poseStack.m_85849_();
    }

    private static void renderTraces(RenderLevelStageEvent event, PoseStack poseStack, VertexConsumer consumer,
                                     List<LastPackTrailClientState.Trace> points, double time, int seed,
                                     float fade) {
        if (points.isEmpty() || fade <= 0.01F) {
            return;
        }
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();
        // A slow pulse between 0.68 and 1.0. The seed offsets its phase so that separate trails do
        // not pulse together.
        float pulse = 0.84F + 0.16F * (float) Math.sin(time * 0.34D + seed * 0.01D);
        for (int i = 0; i < points.size(); i++) {
            Vec3 position = points.get(i).position();
            // Each print has its own visibility test, using a box inflated by 1 block.
            if (!event.getFrustum().m_113029_(new AABB(position, position).m_82400_(1.0D))) {
                continue;
            }
            Vec3 direction = pathDirection(points, i);
            Vec3 side = new Vec3(-direction.f_82481_, 0.0D, direction.f_82479_);
            // Prints alternate 0.18 blocks left and right of the path, which gives a left-right
            // paw pattern.
            double stagger = (i & 1) == 0 ? -0.18D : 0.18D;
            Vec3 centre = position.m_82549_(side.m_82490_(stagger));
            boolean sealed = points.get(i).sealed();
            // Sealed prints use full alpha and a (1, 0.82, 0.32) tint. Other prints use 0.78 alpha
            // and a (0.58, 1, 1) tint.
            float alpha = (sealed ? 1.0F : 0.78F) * pulse * fade;
            emitGroundSprite(consumer, pose, normal, centre, direction, 0.72D,
                sealed ? 1.0F : 0.58F, sealed ? 0.82F : 1.0F, sealed ? 0.32F : 1.0F, alpha);
        }
    }

    /**
     * Direction from the previous trace to the next one, ignoring height. At either end only the
     * neighbour on one side is used. A single trace, or traces that coincide, fall back to +Z.
     */
    private static Vec3 pathDirection(List<LastPackTrailClientState.Trace> points, int index) {
        Vec3 from = points.get(Math.max(0, index - 1)).position();
        Vec3 to = points.get(Math.min(points.size() - 1, index + 1)).position();
        Vec3 direction = new Vec3(to.f_82479_ - from.f_82479_, 0.0D, to.f_82481_ - from.f_82481_);
        if (direction.m_82556_() < 1.0E-5D) {
            return new Vec3(0.0D, 0.0D, 1.0D);
        }
        return direction.m_82541_();
    }

    /** Integer hash used to pick each wolf's lane side. */
    private static int mix(int value) {
        // Shifts and multiplications spread each input bit over the whole result. Neighbouring
        // seeds therefore still give unrelated low bits.
        value ^= value >>> 16;
        value *= 0x7FEB352D;
        value ^= value >>> 15;
        value *= 0x846CA68B;
        return value ^ (value >>> 16);
    }

    /**
     * Input is clamped to 0..1, then the curve 3v²−2v³ is applied. For example, 0.25 gives 0.15625
     * and 0.5 gives 0.5.
     */
    private static float smooth(float value) {
        value = Mth.m_14036_(value, 0.0F, 1.0F);
        return value * value * (3.0F - 2.0F * value);
    }

    private static void emitGroundSprite(VertexConsumer consumer, Matrix4f pose, Matrix3f normal, Vec3 centre,
                                         Vec3 forward, double size, float red, float green, float blue,
                                         float alpha) {
        // Forward rotated a quarter turn about the vertical axis. Every corner keeps the centre's
        // height, so the quad lies flat.
        Vec3 right = new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_);
        double half = size * 0.5D;
        Vec3 frontLeft = centre.m_82549_(forward.m_82490_(half)).m_82546_(right.m_82490_(half));
        Vec3 frontRight = centre.m_82549_(forward.m_82490_(half)).m_82549_(right.m_82490_(half));
        Vec3 backRight = centre.m_82546_(forward.m_82490_(half)).m_82549_(right.m_82490_(half));
        Vec3 backLeft = centre.m_82546_(forward.m_82490_(half)).m_82546_(right.m_82490_(half));
        // Corners are emitted in perimeter order, with texture coordinates running from (0,0) at
        // front-left to (1,1) at back-right, so the print points along the path.
        vertex(consumer, pose, normal, frontLeft, 0.0F, 0.0F, red, green, blue, alpha);
        vertex(consumer, pose, normal, frontRight, 1.0F, 0.0F, red, green, blue, alpha);
        vertex(consumer, pose, normal, backRight, 1.0F, 1.0F, red, green, blue, alpha);
        vertex(consumer, pose, normal, backLeft, 0.0F, 1.0F, red, green, blue, alpha);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f pose, Matrix3f normal, Vec3 position,
                               float u, float v, float red, float green, float blue, float alpha) {
        // Alpha is clamped to 0..1, because pulse and fade are multiplied together upstream. The
        // light value is fixed and the normal points up, so a print's brightness does not depend
        // on where it lies.
        consumer.m_252986_(pose, (float) position.f_82479_, (float) position.f_82480_,
                (float) position.f_82481_)
            .m_85950_(red, green, blue, Mth.m_14036_(alpha, 0.0F, 1.0F))
            .m_7421_(u, v)
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(15728880)
            .m_252939_(normal, 0.0F, 1.0F, 0.0F)
            .m_5752_();
    }
}
