// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.LivingEntity;

/** Draws the items in an entity's hands, at each hand. */
public class ItemInHandLayer<T extends LivingEntity, M extends EntityModel<T> & ArmedModel> extends RenderLayer<T, M> {
    private final ItemInHandRenderer itemInHandRenderer;

    public ItemInHandLayer(RenderLayerParent<T, M> renderer, ItemInHandRenderer itemInHandRenderer) {
        super(renderer);
        this.itemInHandRenderer = itemInHandRenderer;
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity, float limbSwing,
                        float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        for (HumanoidArm arm : HumanoidArm.values()) {
            poseStack.m_85836_();
            // Only the hand transform is applied; Minecraft also rotates the stack and shifts it
            // one sixteenth sideways, 0.125 up and 0.625 forward before drawing.
            m_117386_().m_6002_(arm, poseStack);
            boolean main = arm == entity.m_5737_();
            ItemStack stack = entity.m_21120_(main ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
            itemInHandRenderer.m_269530_(entity, stack, arm == HumanoidArm.LEFT
                    ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                    arm == HumanoidArm.LEFT, poseStack, buffer, packedLight);
            poseStack.m_85849_();
        }
    }
}
