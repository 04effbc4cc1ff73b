package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.taldania.marrelics.client.SethEyeClientState;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws Seth's eyes on the head of player models whose wearer has them enabled, and
 * marks the player as drawn so the world-space pass in {@link SethEyeRenderer} skips
 * them this frame. Coordinates are in the head model's space, just in front of the face.
 */
@OnlyIn(Dist.CLIENT)
public class SethEyeLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    private static final double EYE_Y = -0.25D;
    private static final double FACE_Z = -0.295D;

    public SethEyeLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                       AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                       float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        // Only players with the eyes enabled are drawn.
        if (!SethEyeClientState.isEnabled(player.m_20148_())) {
            return;
        }
        // Dead or invisible players get no eyes and are not marked, so the world pass skips them
        // too for the same reasons.
        if (!player.m_6084_() || player.m_20145_()) {
            return;
        }

        // Marked before drawing so the world-space pass in SethEyeRenderer skips this player this
        // frame.
        SethEyes.markDrawnByLayer(player.m_20148_());

        // Same flicker curve the world-space pass uses.
        float pulse = 0.88F + 0.12F * Mth.m_14031_((player.f_19797_ + partialTicks) * 0.31F);

        poseStack.m_85836_();
        // Move into the head's pose so the eyes follow its rotation.
        this.m_117386_().f_102808_.m_104299_(poseStack);
        // Head-model Y points down, so up is given as negative Y and forward as negative Z to
        // match the face.
        SethEyes.render(buffer, poseStack.m_85850_().m_252922_(),
                new Vec3(0.0D, EYE_Y, FACE_Z),
                new Vec3(1.0D, 0.0D, 0.0D), new Vec3(0.0D, -1.0D, 0.0D), new Vec3(0.0D, 0.0D, -1.0D),
                1.0F, pulse);
        poseStack.m_85849_();
    }
}
