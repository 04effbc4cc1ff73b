/*
 * Draws an extra chestplate model over a humanoid entity's own model when the entity wears the
 * chestplate, or is an illusion whose guard is active. The parent model's pose is copied in each
 * frame so the armour follows the body. Nothing is drawn while Epic Fight mode is on.
 */
package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.taldania.marrelics.client.CrimsonGuardClientVisuals;
import com.taldania.marrelics.client.model.CrimsonChestplateModel;
import com.taldania.marrelics.entity.IllusionEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.ModList;

import yesman.epicfight.client.ClientEngine;

@OnlyIn(Dist.CLIENT)
public class CrimsonGuardChestplateRenderer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {
    private static final ResourceLocation CHESTPLATE_TEXTURE =
            new ResourceLocation("marrelics", "textures/models/armor/crimson_chestplate.png");

    /**
     * Built on the first render and reused by this layer instance afterwards.
     */
    private CrimsonChestplateModel<T> model;

    public CrimsonGuardChestplateRenderer(RenderLayerParent<T, M> renderer) {
        super(renderer);
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity,
                        float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        // Epic Fight is only queried when it is loaded. Any error from that query is swallowed,
        // and drawing carries on as if the mode were off.
        if (ModList.get().isLoaded("epicfight")) {
            try {
                if (ClientEngine.getInstance().isEpicFightMode()) return;
            } catch (Throwable ignored) {}
        }

        // Either source is enough: the client-side chestplate check, or an illusion reporting its
        // guard active.
        boolean active = CrimsonGuardClientVisuals.hasChestplate(entity);
        if (entity instanceof IllusionEntity illusion) active |= illusion.isCrimsonGuardActive();
        if (!active) return;
        if (model == null) {
            model = new CrimsonChestplateModel<>(
                    Minecraft.m_91087_().m_167973_().m_171103_(CrimsonChestplateModel.LAYER_LOCATION));
        }
        // Pose is copied from the parent model every frame. Then every part is hidden, and only
        // the three parts set below are shown again.
        m_117386_().m_102872_(model);
        model.m_8009_(false);
        model.f_102810_.f_104207_ = true;
        model.f_102811_.f_104207_ = true;
        model.f_102812_.f_104207_ = true;

        VertexConsumer vertexConsumer = buffer.m_6299_(RenderType.m_110458_(CHESTPLATE_TEXTURE));
        // White colour at full alpha draws the texture untinted, using the entity's packed light
        // and no overlay.
        model.m_7695_(poseStack, vertexConsumer, packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
    }
}
