/*
 * Draws a SunpiercerStuckEntity as the item stack it carries, posed from the entity yaw and a
 * small time-based bob, then lets the base EntityRenderer run. An empty stack draws nothing, not
 * even the base part.
 */
package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.taldania.marrelics.entity.SunpiercerStuckEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class SunpiercerStuckRenderer extends EntityRenderer<SunpiercerStuckEntity> {
    public SunpiercerStuckRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.f_114477_ = 0.3f;
    }

    @Override
    public void m_7392_(SunpiercerStuckEntity entity, float entityYaw, float partialTicks,
                        PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        ItemStack stack = entity.getItemStack();
        if (stack.m_41619_()) return;

        poseStack.m_85836_();

        // Alignment: match vanilla rotation (180 - entityYaw)
        float yRot = 180.0f - entityYaw;
        
        // Subtle "floating" effect without changing the yaw alignment
        float y = (float)Math.sin((entity.f_19797_ + partialTicks) * 0.1f) * 0.02f;
        
        poseStack.m_252781_(Axis.f_252436_.m_252977_(yRot));
        // The bob adds at most 0.02 blocks either way to the 0.5 lift, repeating about every 63
        // ticks (2 pi / 0.1).
        poseStack.m_85837_(0, 0.5 + y, 0); // Raised half a block
        poseStack.m_252781_(Axis.f_252529_.m_252977_(180.0f)); // Flipped upside down
        
        // Scale up
        float s = 1.5f; 
        // Scaling comes after the lift and flip, so the item grows around the lifted point, not
        // around the entity origin.
        poseStack.m_85841_(s, s, s);
        
        // Render the item model
        Minecraft.m_91087_().m_91291_().m_269128_(stack, ItemDisplayContext.NONE,
                packedLight, OverlayTexture.f_118083_, poseStack, bufferSource, entity.m_9236_(), 0);

        poseStack.m_85849_();
        
        super.m_7392_(entity, entityYaw, partialTicks, poseStack, bufferSource, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(SunpiercerStuckEntity entity) {
        // Returns a fixed vanilla texture location; the item itself is drawn with its own model
        // textures.
        return new ResourceLocation("minecraft", "textures/misc/enchanted_item_glint.png");
    }
}
