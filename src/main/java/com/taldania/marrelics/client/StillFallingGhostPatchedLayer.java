/*
 * Draws the same fading falling ghost for players rendered through Epic Fight's skinned meshes. It
 * reuses the tilt, sink, colour and alpha constants of StillFallingGhostLayer, draws a tinted skin
 * pass and a WHITE-texture pass, and picks the mesh from the player's model name.
 */
package com.taldania.marrelics.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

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

@OnlyIn(Dist.CLIENT)
public class StillFallingGhostPatchedLayer extends PatchedLayer<AbstractClientPlayer, LivingEntityPatch<AbstractClientPlayer>, HumanoidModel<AbstractClientPlayer>, RenderLayer<AbstractClientPlayer, HumanoidModel<AbstractClientPlayer>>> {

    @Override
    protected void renderLayer(LivingEntityPatch<AbstractClientPlayer> patch, AbstractClientPlayer player,
                               RenderLayer<AbstractClientPlayer, HumanoidModel<AbstractClientPlayer>> vanillaLayer,
                               PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                               OpenMatrix4f[] poseMatrices, float bob, float limbSwing, float limbSwingAmount,
                               float partialTicks) {
        if (!NotYetDeadClientState.isDodging(player.m_20148_())) {
            return;
        }
        float fade = NotYetDeadClientState.getDodgeFade(player.m_20148_(), partialTicks);
        if (fade <= 0.0F) {
            return;
        }
        // A "slim" model name selects the ALEX mesh and any other name the BIPED mesh, so the
        // ghost matches the player's arm width.
        SkinnedMesh mesh = player.m_108564_().equals("slim") ? Meshes.ALEX.get() : Meshes.BIPED.get();
        mesh.initialize();
        float gone = 1.0F - fade;
        float alpha = StillFallingGhostLayer.ALPHA * fade;
        poseStack.m_85836_();
        // Sink and tilt have the opposite signs to the vanilla layer's. Here rotation is about the
        // pose origin, with no FEET pivot. At fade 0.5 the shift is -0.275 and the tilt 18.75
        // degrees.
        poseStack.m_252880_(0.0F, -StillFallingGhostLayer.SINK * gone * gone, 0.0F);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(StillFallingGhostLayer.TILT * gone * gone));
        mesh.draw(poseStack, buffer, RenderType.m_110473_(player.m_108560_()), packedLight,
                StillFallingGhostLayer.RED, StillFallingGhostLayer.GREEN,
                StillFallingGhostLayer.BLUE, alpha, OverlayTexture.f_118083_,
                patch.getArmature(), poseMatrices);
        // The second draw shares the pose and armature matrices, so the WHITE-texture overlay
        // lines up with the skin pass.
        mesh.draw(poseStack, buffer, RenderType.m_110488_(NotYetDeadClientState.WHITE), packedLight,
                0.55F, 0.2F, StillFallingGhostLayer.BLUE, StillFallingGhostLayer.ALPHA * fade,
                OverlayTexture.f_118083_, patch.getArmature(), poseMatrices);
        poseStack.m_85849_();
    }
}
