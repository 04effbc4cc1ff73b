/*
 * Draws the worn lantern only when the parent model is a HumanoidModel; for any other model
 * nothing is drawn. The code first takes a thigh box in the space of part f_102813_. It then draws
 * the lantern in the space of part f_102810_, passing that box along.
 */
package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.taldania.marrelics.client.DeadLightLanternSwing;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;

/**
 * Draws the worn lantern on a humanoid model, hung from the body and swinging
 * against the right leg.
 */
public class DeadLightLanternRenderer implements ICurioRenderer {
    @Override
    public <T extends LivingEntity, M extends EntityModel<T>> void render(
            ItemStack stack,
            SlotContext slotContext,
            PoseStack poseStack,
            RenderLayerParent<T, M> renderLayerParent,
            MultiBufferSource buffer,
            int light,
            float limbSwing,
            float limbSwingAmount,
            float partialTicks,
            float ageInTicks,
            float netHeadYaw,
            float headPitch
    ) {
        LivingEntity entity = slotContext.entity();
        // An entity for which m_20145_ is true gets no lantern.
        if (entity.m_20145_()) return;

        M parent = renderLayerParent.m_7200_();
        if (parent instanceof HumanoidModel<?> humanoid) {
            // The right leg's box, for the lantern to swing against.
            poseStack.m_85836_();
            humanoid.f_102813_.m_104299_(poseStack);

            // The bounds give a box 5 pixels wide, 7 tall and 5 deep, reaching from -0.5 to 6.5
            // down the leg.
            DeadLightLanternSwing.Box thigh = DeadLightLanternVisuals.box(entity, poseStack,
                    -2.5, -0.5, -2.5, 2.5, 6.5, 2.5);

            poseStack.m_85849_();

            poseStack.m_85836_();
            // The box must be built before this draw, because DeadLightLanternVisuals.draw takes
            // it as an argument.
            humanoid.f_102810_.m_104299_(poseStack);
            DeadLightLanternVisuals.draw(entity, poseStack, buffer, light, partialTicks, thigh);
            poseStack.m_85849_();
        }
    }
}
