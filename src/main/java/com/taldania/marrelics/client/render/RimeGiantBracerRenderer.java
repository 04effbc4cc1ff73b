package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.taldania.marrelics.client.model.RimeGiantBracerModel;
import com.taldania.marrelics.config.ClientConfig;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;

/**
 * Curio renderer of the Rime Giant Bracer: puts the bracer model in the wearer's arm pose and
 * draws it on the arm its slot belongs to, through {@link RimeGiantBracerVisuals} (bracer,
 * glowing cracks, frost, and the stars and flare of a strike).
 *
 * <p>Not final: with Epic Fight loaded, RimeGiantBracerEpicFight.Renderer extends it and calls
 * this render for the vanilla path.
 */
public class RimeGiantBracerRenderer implements ICurioRenderer {

    /**
     * Every pass reaches this method, the shader pack's shadow pass included. The shadow flag read
     * below decides what RimeGiantBracerVisuals draws.
     */
    @Override
    public <T extends LivingEntity, M extends EntityModel<T>> void render(ItemStack stack, SlotContext slotContext,
            PoseStack poseStack, RenderLayerParent<T, M> renderLayerParent, MultiBufferSource buffer, int light,
            float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw,
            float headPitch) {
        LivingEntity entity = slotContext.entity();
        // Invisible wearers show nothing.
        if (entity.m_20145_()) return;
        // Read once and passed to draw, so the early exit and the base-only drawing agree on the
        // same answer within one call.
        boolean shadow = ShaderPass.shadow();
        // In the shadow pass only the base is drawn, and nothing at all when relic shadows are off
        // in the client config.
        if (shadow && !ClientConfig.relicShadows()) return;

        // There is no humanoid model check as in the other relic renderers; the bracer is posed
        // from the wearer directly.
        RimeGiantBracerModel model = RimeGiantBracerVisuals.model();
        // The model must follow the body before its arm parts are used, or the bracer lags behind
        // the wearer's pose.
        ICurioRenderer.followBodyRotations(entity, model);
        // The arm comes from the wearer and the slot index, so a bracer in each slot can cover
        // both arms.
        boolean left = RimeGiantBracerVisuals.onLeftArm(entity, slotContext.index());
        // Full-size stars on the vanilla path; Epic Fight's first person passes a smaller scale.
        RimeGiantBracerVisuals.draw(entity, left, poseStack, buffer, light, partialTicks, 1.0F, shadow);
    }
}
