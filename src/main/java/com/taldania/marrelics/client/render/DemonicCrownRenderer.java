package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;

/**
 * Curio renderer of the Demonic Crown: places the crown on the wearer's head and hands
 * the drawing (crown, glow, fire and tip flames) to {@link DemonicCrownVisuals}.
 *
 * <p>Not final: with Epic Fight loaded, DemonicCrownEpicFight.Renderer extends it and draws on the armature
 * instead.
 */
public class DemonicCrownRenderer implements ICurioRenderer {

    @Override
    public <T extends LivingEntity, M extends EntityModel<T>> void render(ItemStack stack, SlotContext slotContext,
            PoseStack poseStack, RenderLayerParent<T, M> renderLayerParent, MultiBufferSource buffer, int light,
            float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw,
            float headPitch) {
        // Curios supplies the wearer through the slot context; the crown stack itself is not read,
        // because DemonicCrownVisuals draws from the entity alone.
        LivingEntity entity = slotContext.entity();
        // Invisible wearers show nothing.
        if (entity.m_20145_()) return;
        // Only a humanoid model has the head part the relic is placed on.
        if (!(renderLayerParent.m_7200_() instanceof HumanoidModel<?> humanoid)) return;

        // Both early returns come before this call, so every pose pushed here is matched by the
        // call after draw and the head transform stays local to the crown.
        poseStack.m_85836_();
        // Follow the head so the relic moves with it.
        humanoid.f_102808_.m_104299_(poseStack);
        // Coordinates here are relative to the head part, so the crown turns and tilts with the
        // head's yaw and pitch.
        DemonicCrownVisuals.draw(entity, poseStack, buffer, light, partialTicks);
        poseStack.m_85849_();
    }
}
