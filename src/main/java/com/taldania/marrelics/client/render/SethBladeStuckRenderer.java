/*
 * Draws a stuck blade entity as its item stack: the pose is turned by the entity yaw, raised,
 * leaned with a slow sway, flipped point-down, turned 45 degrees and scaled up before the item
 * renderer draws it. An empty stack draws nothing, not even the base renderer's output.
 */
package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.taldania.marrelics.entity.SethBladeStuckEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class SethBladeStuckRenderer extends EntityRenderer<SethBladeStuckEntity> {
    private static final float BURIED = 0.35F;
    /**
     * Lean angle in degrees, to which the sway is added.
     */
    private static final float LEAN = 11.0F;

    public SethBladeStuckRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.f_114477_ = 0.25F;
    }

    @Override
    public void m_7392_(SethBladeStuckEntity entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        ItemStack stack = entity.getItemStack();
        if (stack.m_41619_()) return;

        poseStack.m_85836_();

        // Slow idle sway added to the lean.
        float tick = entity.f_19797_ + partialTicks;
        // Sine of tick times 0.02, scaled by 1.4, swings the lean by at most 1.4 degrees either
        // way, with one full cycle every 2π/0.02, about 314 ticks.
        float sway = Mth.m_14031_(tick * 0.02F) * 1.4F;

        // Each rotation acts on the frame left by the one before it, so this order matters.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - entityYaw));
        poseStack.m_85837_(0.0D, 0.7F, 0.0D);
        poseStack.m_252781_(Axis.f_252403_.m_252977_(LEAN + sway)); // lean + sway
        // Flip the blade point-down, then turn it diagonally.
        poseStack.m_252781_(Axis.f_252529_.m_252977_(180.0F));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(45.0F));
        poseStack.m_85841_(1.6F, 1.6F, 1.6F);

        Minecraft.m_91087_().m_91291_().m_269128_(
                stack,
                ItemDisplayContext.NONE,
                packedLight,
                OverlayTexture.f_118083_,
                poseStack,
                buffer,
                entity.m_9236_(),
                0
        );

        // Pops the push made above, so the base renderer's call that follows works in the
        // unrotated, unscaled entity pose.
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(SethBladeStuckEntity entity) {
        return new ResourceLocation("minecraft", "textures/misc/enchanted_item_glint.png");
    }
}
