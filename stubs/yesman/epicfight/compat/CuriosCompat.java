// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.compat;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.client.render.CuriosLayer;

import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** Epic Fight's Curios support. */
public class CuriosCompat {
    /** A curio renderer that draws on Epic Fight's animated armature. */
    public interface EpicFightCurioRenderer {
        void draw(ItemStack stack, SlotContext slotContext, LivingEntityPatch<LivingEntity> entityPatch,
                LivingEntity entity, CuriosLayer<LivingEntity, EntityModel<LivingEntity>> curioLayer,
                PoseStack poseStack, MultiBufferSource buffers, int packedLight, OpenMatrix4f[] poses,
                float bob, float yRot, float xRot, float partialTicks);
    }
}
