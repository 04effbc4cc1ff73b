// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.joml.Matrix4f;

/** Draws item stacks: each stack is recorded as one flat quad in the item sheet's render type. */
public class ItemRenderer {
    private static final RenderType ITEMS = RenderType.m_110458_(new ResourceLocation("minecraft", "textures/atlas/blocks.png"));

    /** host: made by the integrated client. */
    public ItemRenderer() {
    }

    /** getModel: a plain flat item model. */
    public BakedModel m_174264_(ItemStack stack, Level level, LivingEntity entity, int seed) {
        // Every stack gets the same flat model here; Minecraft picks the stack's own model.
        return new BakedModel() {
            @Override
            public boolean m_7521_() {
                return false;
            }
        };
    }

    /** renderStatic. */
    public void m_269128_(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack poseStack,
                          MultiBufferSource buffer, Level level, int seed) {
        if (stack.m_41619_()) {
            return;
        }
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        VertexConsumer consumer = buffer.m_6299_(ITEMS);
        float[][] corners = {{-0.5F, -0.5F}, {0.5F, -0.5F}, {0.5F, 0.5F}, {-0.5F, 0.5F}};
        for (float[] c : corners) {
            consumer.m_252986_(pose, c[0], c[1], 0.0F).m_85950_(1, 1, 1, 1).m_7421_(c[0] + 0.5F, 0.5F - c[1])
                    .m_86008_(overlay).m_85969_(light).m_5601_(0, 0, 1);
            consumer.m_5752_();
        }
    }
}
