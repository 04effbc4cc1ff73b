/*
 * Draws two tinted, translucent copies of the player's skinned mesh, one offset to each side,
 * while DodgeFlashClientState reports an active flash for the player's UUID. Each ghost's alpha is
 * 0.55 times the flash fade, and it wobbles sideways in opposite phase to its twin. The poses and
 * armature come from the patched renderer, so the ghosts take the player's current pose. Unlike
 * DodgeAfterimageLayer, the tints are fixed and there is no vertical sink.
 */
package com.taldania.marrelics.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import yesman.epicfight.api.client.model.Meshes;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.patched.layer.PatchedLayer;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Epic Fight counterpart of {@link DodgeAfterimageLayer}: draws the two dodge
 * ghosts with the player's skinned mesh in its current pose.
 */
@OnlyIn(Dist.CLIENT)
public class DodgeAfterimagePatchedLayer
        extends PatchedLayer<AbstractClientPlayer, LivingEntityPatch<AbstractClientPlayer>,
        HumanoidModel<AbstractClientPlayer>, RenderLayer<AbstractClientPlayer, HumanoidModel<AbstractClientPlayer>>> {

    /**
     * These match the values in DodgeAfterimageLayer so both ghost styles sit in the same place.
     */
    private static final float OFFSET = 0.32f;
    private static final float WOBBLE = 0.04f;
    private static final float Z_BIAS = 0.01f;


    @Override
    protected void renderLayer(LivingEntityPatch<AbstractClientPlayer> entitypatch, AbstractClientPlayer player,
                               RenderLayer<AbstractClientPlayer, HumanoidModel<AbstractClientPlayer>> vanillaLayer,
                               PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                               OpenMatrix4f[] poses, float bob, float limbSwing, float limbSwingAmount,
                               float partialTicks) {
        // isActive also removes an expired flash entry.
        if (!DodgeFlashClientState.isActive(player.m_20148_())) return;

        float fade = DodgeFlashClientState.getFade(player.m_20148_(), partialTicks);
        if (fade <= 0f) return;

        // The "slim" model name selects the slim-armed mesh; any other name uses the standard
        // biped.
        SkinnedMesh mesh = player.m_108564_().equals("slim")
                ? Meshes.ALEX.get() : Meshes.BIPED.get();
        // The mesh is initialized before it is drawn each frame.
        mesh.initialize();

        float time = player.f_19797_ + partialTicks;
        RenderType renderType = RenderType.m_110473_(player.m_108560_());

        // The same per-side tints as the vanilla illusion ghosts.
        float[][] rgb = {{0.55f, 0.7f, 1.0f}, {0.7f, 0.55f, 1.0f}};

        // Side 0 is the left ghost; the π phase shift makes the two wobbles move in opposite
        // directions with amplitude 0.04.
        for (int side = 0; side < 2; side++) {
            float sideSign = (side == 0) ? -1f : 1f;
            float wobble = (float) Math.sin(time * 1.5f + side * Math.PI) * WOBBLE;
            float alpha = 0.55f * fade;

            // Push and pop keep each ghost's translation from leaking into the other ghost or
            // later layers.
            poseStack.m_85836_();
            poseStack.m_252880_(sideSign * OFFSET + wobble, 0f, Z_BIAS * sideSign);
            // Passing the armature and poses skins the mesh to the player's current animation.
            mesh.draw(poseStack, buffer, renderType, packedLight,
                    rgb[side][0], rgb[side][1], rgb[side][2], alpha,
                    OverlayTexture.f_118083_, entitypatch.getArmature(), poses);
            poseStack.m_85849_();
        }
    }
}
