/*
 * Draws the Prism of Retribution curio on the posed Epic Fight chest joint. registerCurioRenderer
 * binds Renderer to the prism item in Curios, whose Epic Fight layer then calls Renderer.draw with
 * the armature's pose matrices, and that call forwards to the static draw. The static draw checks
 * the armature, the Chest joint's index into poses and the soundness of its matrix, then moves the
 * pose stack onto the joint and lets PrismOfRetributionVisuals emit the geometry.
 */
package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.taldania.marrelics.registry.ModItems;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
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
 * Epic Fight front of the Prism of Retribution curio: draws the prism on the
 * posed chest joint of the Epic Fight armature.
 */
public final class PrismOfRetributionEpicFight {

    private PrismOfRetributionEpicFight() {}

    /* Registers the Epic Fight aware curio renderer for the prism. */
    public static void registerCurioRenderer() {
        CuriosRendererRegistry.register((Item) ModItems.PRISM_OF_RETRIBUTION.get(), Renderer::new);
    }

    /**
     * poses is indexed by joint id, so the Chest joint's id must be a valid index into it; every
     * early return happens before the pose stack is touched.
     */
    static void draw(LivingEntityPatch<?> entitypatch, LivingEntity entitylivingbaseIn, PoseStack poseStack, MultiBufferSource multiSourceBuffer, int packedLightIn,
            OpenMatrix4f[] poses, float partialTicks) {
        if (entitylivingbaseIn.m_20145_()) {
            return;
        }

        Armature armature = entitypatch.getArmature();
        if (armature == null) {
            return;
        }

        Joint joint = armature.searchJointByName("Chest");
        // A negative id or one at or past the array's length would throw on lookup, so the prism
        // is skipped instead.
        if (joint == null || joint.getId() < 0 || joint.getId() >= poses.length) {
            return;
        }

        OpenMatrix4f transformMatrix = poses[joint.getId()];
        if (transformMatrix == null) {
            return;
        }

        // Skip degenerate or non-finite chest matrices.
        if (!sound(transformMatrix)) {
            return;
        }

        poseStack.m_85836_();
        // Combines the chest pose matrix with the joint's to-origin transform before multiplying
        // it onto the stack.
        MathUtils.mulStack(poseStack, new OpenMatrix4f(transformMatrix).mulBack(joint.getToOrigin()));

        poseStack.m_85837_(0, 1.5F, 0);
        poseStack.m_85841_(-1.0f, -1.0f, 1.0f);

        PrismOfRetributionVisuals.draw(entitylivingbaseIn, poseStack, multiSourceBuffer, packedLightIn, partialTicks);

        poseStack.m_85849_();
    }

    /** Every basis axis of the matrix must be finite and non-zero, and its translation finite. */
    private static boolean sound(OpenMatrix4f m) {
        // Example: a joint scaled to zero has squared axis length 0, below 1e-6, and fails; a NaN
        // in any translation component makes the sum non-finite and fails too.
        return axis(m.m00, m.m01, m.m02) && axis(m.m10, m.m11, m.m12) && axis(m.m20, m.m21, m.m22)
                && Float.isFinite(m.m30 + m.m31 + m.m32);
    }

    /**
     * Squared length avoids a square root; an overflowing component yields infinity, which
     * isFinite rejects.
     */
    private static boolean axis(float x, float y, float z) {
        float len2 = x * x + y * y + z * z;
        return Float.isFinite(len2) && len2 > 1.0E-6F;
    }

    /** Curios renderer that draws the prism on the Epic Fight chest joint. */
    public static final class Renderer extends PrismOfRetributionRenderer implements CuriosCompat.EpicFightCurioRenderer {

        @Override
        public void draw(ItemStack stack, SlotContext slotContext, LivingEntityPatch<LivingEntity> entityPatch, LivingEntity livingEntity, CuriosLayer<LivingEntity,
                EntityModel<LivingEntity>> renderLayer, PoseStack poseStack, MultiBufferSource buffer, int packedLight, OpenMatrix4f[] poses, float bob, float yaw,
                float pitch, float partialTicks) {
            // Stack, slot, layer, bob, yaw and pitch are not used; only the patch, entity,
            // buffers, light, poses and partial ticks pass through.
            PrismOfRetributionEpicFight.draw(entityPatch, livingEntity, poseStack, buffer, packedLight, poses, partialTicks);
        }
    }
}
