package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * Twine Spool stitch overlay on the player model. Epic Fight has its own mirror (see
 * {@link SpoolStitchPatchedLayer}), attached in {@link SpoolStitchEpicFight}.
 *
 * <ul>
 *   <li>{@link #m_6494_} - overlay over the whole player model.</li>
 *   <li>{@link #renderHand} - overlay over a single arm and its sleeve.</li>
 * </ul>
 */
public final class SpoolStitchLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    public SpoolStitchLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                        float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        // A null type means no overlay for this player this frame, and nothing is drawn.
        RenderType type = SpoolStitchTextures.get(player, partialTicks);
        if (type == null) return;
        this.m_117386_().m_7695_(pose, buffers.m_6299_(type), light, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
    }

    public static void renderHand(PoseStack pose, MultiBufferSource buffers, int light,
                                  AbstractClientPlayer player, ModelPart arm, ModelPart sleeve) {
        // No partial tick is passed in here, so the client's current frame time is used to pick
        // the same texture the full-body layer would.
        RenderType type = SpoolStitchTextures.get(player, Minecraft.m_91087_().m_91296_());
        if (type == null) return;
        VertexConsumer consumer = buffers.m_6299_(type);
        // Arm and sleeve share one consumer, as both use the same render type.
        arm.m_104301_(pose, consumer, light, OverlayTexture.f_118083_);
        sleeve.m_104301_(pose, consumer, light, OverlayTexture.f_118083_);
    }
}
