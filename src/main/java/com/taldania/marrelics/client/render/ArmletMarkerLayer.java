package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

/** A layer that draws nothing itself. Its class is the key Epic Fight's first-person
 *  renderer uses for {@link ArmletOfPainEpicFight.FirstPersonLayer}, which does the
 *  actual drawing. */
public final class ArmletMarkerLayer
        extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /**
     * Never drawn from; it exists only so its class can serve as a registration key.
     */
    public ArmletMarkerLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    /**
     * Drawing happens in ArmletOfPainEpicFight.FirstPersonLayer, registered under this class.
     */
    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer entity,
                       float limbSwing, float limbSwingAmount, float partialTick,
                       float ageInTicks, float netHeadYaw, float headPitch) {
        // Intentionally empty.
    }
}
