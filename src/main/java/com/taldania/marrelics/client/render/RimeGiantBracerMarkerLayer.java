/*
 * Declares a player render layer whose render method does nothing. RimeGiantBracerEpicFight uses
 * this class as the key when it adds its first-person patched layer, and that layer does the
 * drawing.
 */
package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

public final class RimeGiantBracerMarkerLayer
        extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    
    public RimeGiantBracerMarkerLayer(
            RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer) {
        super(renderer);
    }
    
    /**
     * Empty, so this layer draws nothing itself; it exists only so its class can serve as the key.
     */
    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferIn, int packedLight,
            AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
            float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
    }
}
