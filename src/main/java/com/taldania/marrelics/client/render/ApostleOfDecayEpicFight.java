/*
 * Draws the relic overlay on an Epic Fight skeleton instead of the vanilla body model. Curios
 * calls the nested Renderer, which hands off to the static draw. That method finds the "Chest"
 * joint, checks its pose matrix, applies it to the pose stack, then shifts and flips before
 * ApostleOfDecayVisuals.draw paints the overlay. Each failed lookup or check returns without
 * drawing anything.
 */
package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.taldania.marrelics.registry.ModItems;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;
import top.theillusivec4.curios.client.render.CuriosLayer;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.MathUtils;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.compat.CuriosCompat;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * The Apostle of Decay for players using Epic Fight: the overlay is drawn on
 * the patched skeleton's Chest joint.
 */
public final class ApostleOfDecayEpicFight {
    private ApostleOfDecayEpicFight() {
    }

    /**
     * Registers Renderer::new in Curios' renderer registry as the factory for the relic item.
     */
    public static void registerCurioRenderer() {
        CuriosRendererRegistry.register(ModItems.APOSTLE_OF_DECAY.get(), Renderer::new);
    }

    static void draw(LivingEntityPatch<?> patch, LivingEntity entity, PoseStack poseStack, MultiBufferSource bufferSource,
                     int packedLight, OpenMatrix4f[] poses, float partialTicks) {
        // Nothing is drawn when this entity check is true.
        if (entity.m_20145_()) {
            return;
        }

        Armature armature = patch.getArmature();
        if (armature == null) {
            return;
        }

        Joint joint = armature.searchJointByName("Chest");
        // The joint id indexes the poses array, so a missing joint or an id outside 0..length-1
        // skips the draw instead of throwing.
        if (joint == null || joint.getId() < 0 || joint.getId() >= poses.length) {
            return;
        }

        OpenMatrix4f pose = poses[joint.getId()];
        // A null or degenerate pose would collapse or corrupt the overlay, so it is skipped.
        if (pose == null || !sound(pose)) {
            return;
        }

        poseStack.m_85836_();
        // The joint's pose is multiplied by its toOrigin matrix before the result is applied to
        // the stack.
        MathUtils.mulStack(poseStack, new OpenMatrix4f(pose).mulBack(joint.getToOrigin()));
        // Shift and flip into the orientation the relic model is drawn in.
        poseStack.m_85837_(0.0D, 1.5D, 0.0D);
        // The two -1 factors flip X and Y while Z stays as it is.
        poseStack.m_85841_(-1.0F, -1.0F, 1.0F);
        ApostleOfDecayVisuals.draw(entity, poseStack, bufferSource, packedLight, partialTicks);
        poseStack.m_85849_();
    }

    /**
     * Each of the first three rows must have a finite squared length above 1e-6. The sum of m30,
     * m31 and m32 must also be finite, so a NaN or infinity in any of them rejects the matrix.
     */
    private static boolean sound(OpenMatrix4f m) {
        return axis(m.m00, m.m01, m.m02) && axis(m.m10, m.m11, m.m12) && axis(m.m20, m.m21, m.m22)
                && Float.isFinite(m.m30 + m.m31 + m.m32);
    }

    private static boolean axis(float x, float y, float z) {
        float len2 = x * x + y * y + z * z;
        // A squared length of 1e-6 is a length of 0.001, so for example a row of (0.0005, 0, 0)
        // fails.
        return Float.isFinite(len2) && len2 > 1e-6F;
    }

    public static final class Renderer extends ApostleOfDecayRenderer implements CuriosCompat.EpicFightCurioRenderer {
        @Override
        public void draw(ItemStack stack, SlotContext slotContext, LivingEntityPatch<LivingEntity> patch, LivingEntity entity,
                         CuriosLayer<LivingEntity, EntityModel<LivingEntity>> parent, PoseStack poseStack,
                         MultiBufferSource bufferSource, int packedLight, OpenMatrix4f[] poses, float limbSwing,
                         float limbSwingAmount, float ageInTicks, float partialTicks) {
            // Of the Curios arguments, only patch, entity, stack, buffers, light, poses and
            // partialTicks reach the shared draw.
            ApostleOfDecayEpicFight.draw(patch, entity, poseStack, bufferSource, packedLight, poses, partialTicks);
        }
    }
}
