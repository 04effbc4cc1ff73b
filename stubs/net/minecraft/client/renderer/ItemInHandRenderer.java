// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Draws held items through the item renderer. */
public class ItemInHandRenderer {
    /** host: made by the integrated client. */
    public ItemInHandRenderer() {
    }

    /** renderItem: draws a stack held by an entity. */
    public void m_269530_(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand,
                          PoseStack poseStack, MultiBufferSource buffer, int light) {
        if (!stack.m_41619_()) {
            // leftHand is unused here. The game passes it on to the item renderer.
            Minecraft.m_91087_().m_91291_().m_269128_(stack, context, light, OverlayTexture.f_118083_, poseStack,
                    buffer, entity.m_9236_(), entity.m_19879_());
        }
    }
}
