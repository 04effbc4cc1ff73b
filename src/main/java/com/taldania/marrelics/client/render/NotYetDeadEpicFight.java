package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.taldania.marrelics.client.NotYetDeadClientState;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.client.model.Mesh;
import yesman.epicfight.api.client.model.Meshes;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.MathUtils;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.ClientEngine;
import yesman.epicfight.client.events.engine.RenderEngine;
import yesman.epicfight.client.renderer.EpicFightRenderTypes;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Epic Fight half of the Not Yet Dead visual: draws the skeleton ghost from
 * Epic Fight poses.
 */
@OnlyIn(Dist.CLIENT)
public final class NotYetDeadEpicFight {

    /** Number of pose snapshots kept per player. */
    private static final int HISTORY_TICKS = 30;

    /** Epic Fight's humanoid armature names the right-hand weapon bone {@code Tool_R}. */
    private static final String TOOL_JOINT = "Tool_R";

    private NotYetDeadEpicFight() {}

    private static record Snapshot(long tick, Pose pose) {}

    /* Recent poses per player, recorded every client tick and read back by time. */
    private static final Map<UUID, ArrayDeque<Snapshot>> HISTORY = new HashMap<>();

    /** {@code true} when this entity is rendered through Epic Fight's humanoid model. */
    public static boolean isPatched(LivingEntity entity) {
        RenderEngine engine = ClientEngine.getInstance().renderEngine;
        return engine != null && engine.hasRendererFor(entity) && EpicFightCapabilities.getEntityPatch(entity, LivingEntityPatch.class) != null;
    }

    /** Keep the recent pose history of every patched player. */
    public static void recordPoses(ClientLevel level, long now) {
        for (Player player : level.m_6907_()) {
            LivingEntityPatch<?> patch = EpicFightCapabilities.getEntityPatch(player, LivingEntityPatch.class);
            if (patch == null) {
                continue;
            }
            Pose pose;
            try {
                // Any failure while sampling skips only this player for this tick, so one broken
                // animator does not stop recording for the rest.
                pose = patch.getClientAnimator().getPose(1.0F);
            } catch (Throwable ignored) {
                continue;
            }

            if (pose == null) {
                continue;
            }
            // The deque is appended in tick order, so it stays sorted by tick; remembered() relies
            // on this to find the bracketing pair in one pass.
            ArrayDeque<Snapshot> hist = HISTORY.computeIfAbsent(player.m_20148_(), id -> new ArrayDeque<>());
            hist.addLast(new Snapshot(now, pose));
            // Trims from the oldest end, so at most HISTORY_TICKS snapshots stay per player;
            // replay times older than the first kept tick get the oldest pose.
            while (hist.size() > HISTORY_TICKS) {
                hist.pollFirst();
            }
        }

        // Drops the history of players no longer in the level so the map does not grow with every
        // player ever seen; players present but unpatched keep their old entries.
        Iterator<UUID> gone = HISTORY.keySet().iterator();
        while (gone.hasNext()) {
            if (level.m_46003_(gone.next()) == null) {
                gone.remove();
            }
        }
    }

    /** Drop the recorded poses. */
    public static void clear() {
        // Must be called when the level changes, since entries are otherwise removed only while a
        // level is passed to recordPoses.
        HISTORY.clear();
    }

    /**
     * The player's current Epic Fight pose, or {@code null} when not patched or
     * the pose cannot be sampled.
     */
    @Nullable
    public static Object capturePose(Player player) {
        LivingEntityPatch<?> patch = EpicFightCapabilities.getEntityPatch(player, LivingEntityPatch.class);
        if (patch == null) {
            return null;
        }
        try {
            // Samples at partial tick 1.0, the same as recordPoses, so a captured pose matches the
            // end-of-tick poses in the history.
            return patch.getClientAnimator().getPose(1.0F);

        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The skeleton ghost drawn from a previously captured {@link Pose}, without a held item.
     * {@code false} when {@code captured} is not a pose or the owner has no patch / armature.
     */
    public static boolean drawCaptured(PoseStack poseStack, MultiBufferSource buffers, AbstractClientPlayer owner, float bodyYaw, Object captured, RenderType renderType,
            int packedLight, float red, float green, float blue, float alpha, float partialTicks) {
        if (!(captured instanceof Pose pose)) {
            return false;
        }
        LivingEntityPatch<?> patch = EpicFightCapabilities.getEntityPatch(owner, LivingEntityPatch.class);
        if (patch == null) {
            return false;
        }
        Armature armature = patch.getArmature();
        if (armature == null) {
            return false;
        }
        // Passes the empty stack so draw() skips the held-item pass.
        return draw(poseStack, buffers, owner, armature, pose, bodyYaw, ItemStack.f_41583_, renderType, packedLight, red, green, blue, alpha, partialTicks);
    }

    /**
     * The Epic Fight skeleton ghost: the posed mesh in the given tint, a second glow pass, and the held
     * weapon on the right-hand tool joint. The pose comes from the recorded history at {@code replayTime}
     * when available, {@code getPose(partialTicks)} otherwise. {@code false} when the owner carries no
     * Epic Fight patch / armature or no pose can be obtained.
     */
    public static boolean drawGhost(PoseStack poseStack, MultiBufferSource buffers, AbstractClientPlayer owner, float bodyYaw, double replayTime, ItemStack weaponStack, RenderType renderType,
            int packedLight, float red, float green, float blue, float alpha, float partialTicks) {
        LivingEntityPatch<?> patch = EpicFightCapabilities.getEntityPatch(owner, LivingEntityPatch.class);
        if (patch == null) {
            return false;
        }
        Armature armature = patch.getArmature();
        if (armature == null) {
            return false;
        }
        // Prefer the recorded pose at replayTime; otherwise sample the animator now.
        Pose pose = remembered(owner.m_20148_(), replayTime);
        // Falls back to sampling the animator only when the owner has no recorded history at all;
        // any recorded history yields a pose at every replay time.
        if (pose == null) {
            try {
                pose = patch.getClientAnimator().getPose(partialTicks);

            } catch (Throwable unused) {
                return false;
            }

            if (pose == null) {
                return false;
            }
        }

        return draw(poseStack, buffers, owner, armature, pose, bodyYaw, weaponStack, renderType, packedLight, red, green, blue, alpha, partialTicks);
    }

    /** The shared skeleton-ghost draw on an Epic Fight mesh pose. */
    private static boolean draw(PoseStack poseStack, MultiBufferSource buffers, AbstractClientPlayer owner, Armature armature, Pose pose, float bodyYaw, ItemStack weaponStack,
            RenderType renderType, int packedLight, float red, float green, float blue, float alpha, float partialTicks) {
        OpenMatrix4f[] bodyMatrices;
        OpenMatrix4f toolTransform = null;

        try {
            // setPose mutates the owner's shared armature, so the matrices read right after belong
            // to this pose; the armature keeps it after the call.
            armature.setPose(pose);
            bodyMatrices = armature.getPoseMatrices();
            // The weapon follows the tool joint of the very pose that is drawn.
            Joint toolJoint = armature.searchJointByName(TOOL_JOINT);
            if (toolJoint != null) {
                // Read in the same try as setPose so that the weapon transform and body matrices
                // always come from one pose.
                toolTransform = armature.getBoundTransformFor(pose, toolJoint);
            }

        } catch (Throwable unused) {
            return false;
        }

        // Slim-armed owners use the Alex mesh, everyone else the classic biped.
        SkinnedMesh mesh = owner.m_108564_().equals("slim") ? Meshes.ALEX.get() : Meshes.BIPED.get();

        // Called on every draw before the mesh is used.
        mesh.initialize();
        poseStack.m_85836_();
        // The 180° Y turn and the model matrix below put the Epic Fight mesh in the entity's
        // render space; both are undone by the pop at the end.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));

        MathUtils.mulStack(poseStack, MathUtils.getModelMatrixIntegral(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, bodyYaw, bodyYaw, partialTicks, 1.0F, 1.0F, 1.0F));
        VertexConsumer tinted = buffers.m_6299_(EpicFightRenderTypes.getTriangulated(renderType));
        // Pass 1 - the mesh in the caller's tint.
        mesh.drawPosed(poseStack, tinted, Mesh.DrawingFunction.NEW_ENTITY, packedLight, red, green, blue, alpha, OverlayTexture.f_118083_, armature, bodyMatrices);
        // Pass 2 - a purple glow pass over the white texture.
        float rim = alpha / 0.22F * 0.22F;
        // The second pass draws the same posed matrices with a fixed purple tint on the white
        // texture, layered over the first pass.
        mesh.drawPosed(poseStack, buffers.m_6299_(EpicFightRenderTypes.getTriangulated(RenderType.m_110488_(NotYetDeadClientState.WHITE))), Mesh.DrawingFunction.NEW_ENTITY, packedLight,
                0.55F, 0.2F, 1.0F, rim, OverlayTexture.f_118083_, armature, bodyMatrices);

        // The held item, rendered on the tool joint through a tinting buffer source.
        if (!weaponStack.m_41619_() && toolTransform != null) {
            Minecraft mc = Minecraft.m_91087_();
            BakedModel itemModel = mc.m_91291_().m_174264_(weaponStack, null, owner, 0);
            // Marks non-GUI-3D (flat) item models; GhostTint receives this so it can treat them
            // differently.
            boolean ordinaryShape = !itemModel.m_7521_();
            poseStack.m_85836_();
            MathUtils.mulStack(poseStack, toolTransform);
            // Offsets the item 0.13 along the joint's -Z and turns it -90° about X so the
            // third-person right-hand item lines up with the tool bone.
            poseStack.m_85837_(0.0D, 0.0D, -0.13D);
            poseStack.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
            mc.m_91290_().m_234586_().m_269530_(owner, weaponStack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, false, poseStack, new GhostTint(buffers, red, green, blue, alpha, ordinaryShape),
                    packedLight);
            // Pops only the item push; the body push is popped below, so the stack is balanced on
            // every path that returns true.
            poseStack.m_85849_();
        }

        poseStack.m_85849_();

        return true;
    }

    /** Lerp the two recorded Epic Fight poses bracketing {@code time}. */
    @Nullable
    private static Pose remembered(UUID who, double time) {
        ArrayDeque<Snapshot> hist = HISTORY.get(who);
        if (hist == null || hist.isEmpty()) {
            return null;
        }
        Snapshot prev = null;
        Snapshot next = null;

        for (Snapshot snap : hist) {
            // Ticks equal to time count as prev, so a time exactly on a snapshot uses that
            // snapshot with t = 0.
            if (snap.tick() <= time) {
                prev = snap;

            } else {
                next = snap;
                break;
            }
        }

        // The loop always sets prev or next here because the deque is not empty; prev is null only
        // when time is before the oldest tick.
        if (prev == null) {
            return next.pose();

        } else if (next == null) {
            return prev.pose();
        }

        // Fraction of the way from prev to next; with prev at tick 100, next at 101 and time
        // 100.25, t is 0.25. The clamp guards against rounding outside [0, 1].
        float t = (float) Mth.m_14008_((time - prev.tick()) / (next.tick() - prev.tick()), 0.0D, 1.0D);
        try {
            return Pose.interpolatePose(prev.pose(), next.pose(), t);

        } catch (Throwable unused) {
            // Fall back to the nearer recorded pose if interpolation fails.
            return t < 0.5F ? prev.pose() : next.pose();
        }
    }
}
