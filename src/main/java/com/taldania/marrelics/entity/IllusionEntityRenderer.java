/*
 * Draws an IllusionEntity with the player model and adds held-item, armor, Crimson Guard
 * chestplate and dodge afterimage layers. The texture comes from the owner UUID in synced data: a
 * skin from IllusionSkinCache wins, then the skin of the owner if that player exists in the client
 * world, and otherwise a bundled fallback. The render type is built from that same texture.
 */
package com.taldania.marrelics.entity;

import com.taldania.marrelics.client.DodgeAfterimageLayer;
import com.taldania.marrelics.client.IllusionSkinCache;
import com.taldania.marrelics.client.render.CrimsonGuardChestplateRenderer;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client renderer for the illusion, drawn with the player model and the owner's skin.
 */
@OnlyIn(Dist.CLIENT)
public class IllusionEntityRenderer extends MobRenderer<IllusionEntity, PlayerModel<IllusionEntity>> {

    /**
     * Used when the illusion has no owner UUID or neither lookup gives a texture.
     */
    private static final ResourceLocation FALLBACK_TEXTURE =
            new ResourceLocation("marrelics", "textures/entity/illusion.png");

    public IllusionEntityRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false), 0.5f);
        this.m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
        this.m_115326_(new HumanoidArmorLayer<>(this,
                new HumanoidModel<>(context.m_174023_(ModelLayers.f_171164_)),
                new HumanoidModel<>(context.m_174023_(ModelLayers.f_171165_)),
                context.m_266367_()));
        this.m_115326_(new CrimsonGuardChestplateRenderer<>(this));
        this.m_115326_(new DodgeAfterimageLayer<>(this));
    }

    @Override
    protected RenderType m_7225_(IllusionEntity entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        // Ignores the three flags and builds the render type from the texture textureFor chooses.
        return RenderType.m_110473_(this.m_5478_(entity));
    }

    @Override
    public ResourceLocation m_5478_(IllusionEntity entity) {
        return textureFor(entity);
    }

    /**
     * Public and static, so code outside this renderer can get the same texture; a cached skin is
     * used even when the owner is in the client world.
     */
    public static ResourceLocation textureFor(IllusionEntity entity) {
        UUID ownerUUID = entity.m_21805_();
        if (ownerUUID != null) {
            ResourceLocation yellow = IllusionSkinCache.getYellowSkin(ownerUUID);
            if (yellow != null) return yellow;

            Minecraft mc = Minecraft.m_91087_();
            // The client level may be null, and then the fallback is used.
            if (mc.f_91073_ != null) {
                Player player = mc.f_91073_.m_46003_(ownerUUID);
                if (player instanceof AbstractClientPlayer clientPlayer) {
                    return clientPlayer.m_108560_();
                }
            }
        }
        return FALLBACK_TEXTURE;
    }
}
