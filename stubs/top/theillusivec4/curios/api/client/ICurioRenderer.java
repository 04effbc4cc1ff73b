// Stand-in for Curios API (not served here): only the members this mod calls.
package top.theillusivec4.curios.api.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;

/** Draws a worn curio on its wearer. */
public interface ICurioRenderer {

    <T extends LivingEntity, M extends EntityModel<T>> void render(ItemStack stack, SlotContext slotContext,
            PoseStack matrixStack, RenderLayerParent<T, M> renderLayerParent, MultiBufferSource renderTypeBuffer,
            int light, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks,
            float netHeadYaw, float headPitch);

    /**
     * Copies the pose of the wearer's body model (its renderer's humanoid model) onto the given
     * models, so they move with the body.
     */
    @SafeVarargs
    @SuppressWarnings("unchecked")
    static void followBodyRotations(LivingEntity livingEntity, HumanoidModel<LivingEntity>... models) {
        EntityRenderer<?> renderer = Minecraft.m_91087_().m_91290_().m_114382_(livingEntity);
        if (renderer instanceof LivingEntityRenderer<?, ?> livingRenderer
                && livingRenderer.m_7200_() instanceof HumanoidModel<?> body) {
            for (HumanoidModel<LivingEntity> model : models) {
                ((HumanoidModel<LivingEntity>) body).m_102872_(model);
            }
        }
    }
}
