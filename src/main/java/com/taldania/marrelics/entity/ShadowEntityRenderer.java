package com.taldania.marrelics.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.taldania.marrelics.client.DodgeAfterimageLayer;
import com.taldania.marrelics.client.render.ShadowGearTint;
import com.taldania.marrelics.client.render.ShadowMimic;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.ModList;

@OnlyIn(Dist.CLIENT)
public class ShadowEntityRenderer extends MobRenderer<ShadowEntity, PlayerModel<ShadowEntity>> {

    private static final ResourceLocation TEXTURE = new ResourceLocation("marrelics", "textures/entity/shadow.png");
    private static final float TINT = 0.34F;
    private static final float ALPHA = 0.72F;

    public ShadowEntityRenderer(EntityRendererProvider.Context context) {
        // The false flag selects the wide-armed player model.
        super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false), 0.5F);
        // Gear layers: plain vanilla layers when Epic Fight is loaded, otherwise the tinted shadow versions.
        if (ModList.get().isLoaded("epicfight")) {
            this.m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
            this.m_115326_(new HumanoidArmorLayer<>(this,
                    new HumanoidModel<>(context.m_174023_(ModelLayers.f_171164_)),
                    new HumanoidModel<>(context.m_174023_(ModelLayers.f_171165_)),
                    context.m_266367_()));
        } else {
            this.m_115326_(new ShadowGearTint.InHand<>(this, context.m_234598_()));
            this.m_115326_(new ShadowGearTint.Armor<>(this,
                    new HumanoidModel<>(context.m_174023_(ModelLayers.f_171164_)),
                    new HumanoidModel<>(context.m_174023_(ModelLayers.f_171165_)),
                    context.m_266367_()));
        }
        // Dodge afterimages in the shadow colour set.
        this.m_115326_(new DodgeAfterimageLayer<>(this,
                com.taldania.marrelics.client.DodgeAfterimageLayer.SHADOW_COLORS, 0.18F));
    }

    @Override
    public void m_7392_(ShadowEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // ShadowMimic may draw the shadow itself; if it did, skip the default model.
        if (ShadowMimic.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight)) {
            return;
        }
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    protected RenderType m_7225_(ShadowEntity entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        return RenderType.m_110473_(this.m_5478_(entity));
    }

    /** Generic shadow texture, or the victim player's skin for a player-victim shadow. */
    @Override
    public ResourceLocation m_5478_(ShadowEntity entity) {
        return textureFor(entity);
    }

    /**
     * Client-only: the victim player's live skin when the woven shadow mimics a player, else the generic
     * shadow texture. Looked up in the client level, so a shadow whose victim is not loaded there
     * (or a mob victim, which has no player UUID) falls back gracefully.
     */
    public static ResourceLocation textureFor(ShadowEntity entity) {
        UUID victim = entity.getVictimPlayerUUID();
        if (victim != null) {
            Minecraft mc = Minecraft.m_91087_();
            // The client level is null outside a world. A victim that isn't loaded, or isn't a
            // client player, falls through to the generic texture.
            if (mc.f_91073_ != null && mc.f_91073_.m_46003_(victim) instanceof AbstractClientPlayer client) {
                return client.m_108560_();
            }
        }
        return TEXTURE;
    }

    @Override
    protected void m_7546_(ShadowEntity entity, PoseStack poseStack, float partialTick) {
        // a shadow with a known victim type already takes the victim's hitbox — only scale the default one
        if (entity.getVictimType() != null) return;
        float scale = entity.getSizeScale();
        poseStack.m_85841_(scale, scale, scale);
    }
}
