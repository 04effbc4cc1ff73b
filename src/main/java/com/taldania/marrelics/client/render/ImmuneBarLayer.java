/*
 * Tints a player orange while an immune-bar state is active. The layer checks that state through
 * the packet class and skips drawing while Epic Fight battle mode is on. Otherwise it redraws
 * twelve parts of the player's own model with the player's texture, multiplying colour by (1, 0.5,
 * 0).
 */
package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.taldania.marrelics.network.packet.ImmuneBarStateS2CPacket;

import java.lang.reflect.Method;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.ModList;

@OnlyIn(Dist.CLIENT)
public class ImmuneBarLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /**
     * The parent renderer supplies the model whose parts are redrawn; the layer keeps no state of
     * its own.
     */
    public ImmuneBarLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer) {
        super(renderer);
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                        AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                        float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        // Returns before any buffer is requested, so inactive players cost only this lookup each
        // frame.
        if (!ImmuneBarStateS2CPacket.isActive(player.m_20148_())) return;
        // No tinted body overlay while Epic Fight battle mode is on.
        if (isEpicFightBattleMode(player)) return;

        PlayerModel<AbstractClientPlayer> model = m_117386_();
        // Reuses the player's own texture so the tint lines up with the skin pixel for pixel.
        VertexConsumer vertexConsumer = buffer.m_6299_(RenderType.m_110473_(player.m_108560_()));

        // Vertex colour multiplies the texture: a white texel becomes (255, 128, 0), and alpha
        // stays full.
        float r = 1.0F;
        float g = 0.5F;
        float b = 0.0F;
        float a = 1.0F;

        int overlay = OverlayTexture.f_118083_;

        // Each part is drawn separately with the same pose, consumer, light and colour; dropping a
        // line leaves that part untinted.
        model.f_102810_.m_104306_(poseStack, vertexConsumer, packedLight, overlay, r, g, b, a);
        model.f_103378_.m_104306_(poseStack, vertexConsumer, packedLight, overlay, r, g, b, a);
        model.f_102812_.m_104306_(poseStack, vertexConsumer, packedLight, overlay, r, g, b, a);
        model.f_102811_.m_104306_(poseStack, vertexConsumer, packedLight, overlay, r, g, b, a);
        model.f_103374_.m_104306_(poseStack, vertexConsumer, packedLight, overlay, r, g, b, a);
        model.f_103375_.m_104306_(poseStack, vertexConsumer, packedLight, overlay, r, g, b, a);
        model.f_102814_.m_104306_(poseStack, vertexConsumer, packedLight, overlay, r, g, b, a);
        model.f_102813_.m_104306_(poseStack, vertexConsumer, packedLight, overlay, r, g, b, a);
        model.f_103376_.m_104306_(poseStack, vertexConsumer, packedLight, overlay, r, g, b, a);
        model.f_103377_.m_104306_(poseStack, vertexConsumer, packedLight, overlay, r, g, b, a);
        model.f_102808_.m_104306_(poseStack, vertexConsumer, packedLight, overlay, r, g, b, a);
        model.f_102809_.m_104306_(poseStack, vertexConsumer, packedLight, overlay, r, g, b, a);
    }

    /**
     * Reflection lets this load without Epic Fight on the classpath; the class and method names
     * must match its API exactly.
     */
    private static boolean isEpicFightBattleMode(AbstractClientPlayer player) {
        if (!ModList.get().isLoaded("epicfight")) return false;
        try {
            Class<?> capClass = Class.forName("yesman.epicfight.world.capabilities.EpicFightCapabilities");
            Method getEntityPatch = capClass.getMethod("getEntityPatch", Entity.class, Class.class);
            Class<?> playerPatchClass = Class.forName("yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch");
            // The null receiver marks a static call; a player with no patch counts as not in
            // battle mode.
            Object patch = getEntityPatch.invoke(null, player, playerPatchClass);
            if (patch == null) return false;
            Method isEpicFightMode = playerPatchClass.getMethod("isEpicFightMode");
            return (Boolean) isEpicFightMode.invoke(patch);
        } catch (Throwable ignored) {
            return false;
        }
    }
}
