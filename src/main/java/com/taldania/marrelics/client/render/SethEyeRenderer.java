package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.taldania.marrelics.client.SethEyeClientState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Draws Seth's eyes in world space for players whose model layer did not draw them this
 * frame. The eyes are placed in front of the player's eye position along the head's look
 * direction and fade out as the face turns away from the camera.
 */
@Mod.EventBusSubscriber(modid = "marrelics", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SethEyeRenderer {
    private SethEyeRenderer() {}

    // Distance in front of the eye position to the face plane.
    private static final double FACE_DEPTH = 0.315D;
    // Small lift above eye height.
    private static final double EYE_RISE = 0.02D;
    // Eyes are hidden unless the face points toward the camera by more than this dot product.
    private static final double FACING_CUTOFF = 0.12D; // 83°

    // 48 blocks, squared.
    private static final double RENDER_RANGE_SQR = 2304.0D;

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;

        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) {
            // The marks are still cleared with no level, so none carry over to a later frame.
            SethEyes.clearFrame();
            return;
        }

        float partial = event.getPartialTick();
        Vec3 camPos = event.getCamera().m_90583_();
        // Equals the camera type's first-person check.
        boolean firstPerson = !mc.f_91066_.m_92176_().m_90612_() ? false : true;

        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();
        poseStack.m_85837_(-camPos.f_82479_, -camPos.f_82480_, -camPos.f_82481_);
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        MultiBufferSource.BufferSource bufferSource = mc.m_91269_().m_110104_();

        for (Player player : level.m_6907_()) {
            if (!SethEyeClientState.isEnabled(player.m_20148_())) continue;
            if (!player.m_6084_() || player.m_20145_()) continue;
            // Already drawn by the player model layer this frame.
            if (SethEyes.wasDrawnByLayer(player.m_20148_())) continue;
            // A first-person viewer has no face of their own in front of their camera.
            if (firstPerson && player == mc.f_91074_) continue;

            Vec3 eyeBase = player.m_20299_(partial);
            // Cut off beyond 48 blocks from the camera.
            if (camPos.m_82557_(eyeBase) > RENDER_RANGE_SQR) continue;

            // A 0.6 box around the eye point is used for frustum culling.
            AABB aabb = new AABB(eyeBase, eyeBase).m_82400_(0.6D);
            if (!event.getFrustum().m_113029_(aabb)) continue;

            renderEyes(bufferSource, matrix, player, eyeBase, camPos, partial);
        }

        // Flush both eye render types.
        bufferSource.m_109912_(DarkGlowRenderType.DARK);
        bufferSource.m_109912_(GroundGlowRenderType.GLOW);
        poseStack.m_85849_();
        // Cleared after the world pass so layer marks only apply to the frame they were set in.
        SethEyes.clearFrame();
    }

    private static void renderEyes(MultiBufferSource buffer, Matrix4f matrix,
                                   Player player, Vec3 eyeBase, Vec3 camPos, float partial) {
        // Orientation from the interpolated head yaw and pitch.
        float faceYaw = Mth.m_14189_(partial, player.f_20886_, player.f_20885_);
        float pitch = Mth.m_14179_(partial, player.f_19860_, player.m_146909_());
        Vec3 forward = Vec3.m_82498_(pitch, faceYaw);
        Vec3 right = Vec3.m_82498_(0.0F, faceYaw + 90.0F);
        // Up is built from right and forward, so it tilts with pitch and stays perpendicular to
        // the face.
        Vec3 up = right.m_82537_(forward).m_82541_();
        double facing = forward.m_82526_(camPos.m_82546_(eyeBase).m_82541_());
        // A cutoff of 0.12 is roughly 83 degrees off the line to the camera; beyond that nothing
        // draws.
        if (facing <= FACING_CUTOFF) {
            return;
        }
        // Fade in over the first 0.25 of facing past the cutoff.
        float visibility = (float) Mth.m_14008_((facing - FACING_CUTOFF) / 0.25D, 0.0D, 1.0D);
        float pulse = 0.88F + 0.12F * Mth.m_14031_((player.f_19797_ + partial) * 0.31F);
        Vec3 face = eyeBase.m_82549_(forward.m_82490_(FACE_DEPTH)).m_82549_(up.m_82490_(EYE_RISE));
        SethEyes.render(buffer, matrix, face, right, up, forward, visibility, pulse);
    }
}
