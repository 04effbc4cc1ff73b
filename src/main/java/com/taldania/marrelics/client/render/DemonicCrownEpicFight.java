/*
 * Draws the demonic crown on Epic Fight's animated armature instead of the plain body model, by
 * registering a curio renderer whose Epic Fight draw call hands the joint poses to the static
 * draw. That method finds the "Head" joint, checks its pose, moves the pose stack into head space,
 * and leaves the actual drawing to DemonicCrownVisuals.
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

public final class DemonicCrownEpicFight {
    private DemonicCrownEpicFight() {}

    public static void registerCurioRenderer() {
        CuriosRendererRegistry.register(ModItems.DEMONIC_CROWN.get(), Renderer::new);
    }

    /**
     * Every early return happens before the push, so a skipped draw leaves the pose stack as it
     * was.
     */
    static void draw(LivingEntityPatch<?> patch, LivingEntity entity, PoseStack pose, MultiBufferSource buffers,
                     int light, OpenMatrix4f[] poses, float partialTicks) {
        if (entity.m_20145_()) return;
        Armature armature = patch.getArmature();
        if (armature == null) return;
        Joint head = armature.searchJointByName("Head");
        if (head == null) return;
        int id = head.getId();
        // The poses array is indexed by joint id, so a negative or too-large id would throw
        // instead of just skipping the crown.
        if (id < 0 || id >= poses.length) return;
        OpenMatrix4f headPose = poses[id];
        if (headPose == null || !sound(headPose)) return;

        pose.m_85836_();
        // The head's animated pose combined with the joint's to-origin matrix puts the stack in
        // the head's own space.
        MathUtils.mulStack(pose, new OpenMatrix4f(headPose).mulBack(head.getToOrigin()));
        // Lifts 1.5 units in head space before the flip, so the offset is not inverted.
        pose.m_85837_(0, 1.5, 0);
        // Flip X and Y into the model's orientation.
        pose.m_85841_(-1, -1, 1);
        DemonicCrownVisuals.draw(entity, pose, buffers, light, partialTicks);
        pose.m_85849_();
    }

    /**
     * Rejects poses with a collapsed or non-finite axis; for example, a head scaled to zero gives
     * the axis (0,0,0), whose length 0 fails.
     */
    private static boolean sound(OpenMatrix4f pose) {
        return axis(pose.m00, pose.m01, pose.m02)
                && axis(pose.m10, pose.m11, pose.m12)
                && axis(pose.m20, pose.m21, pose.m22)
                && Float.isFinite(pose.m30 + pose.m31 + pose.m32);
    }

    private static boolean axis(float x, float y, float z) {
        // The limit is on the squared length, so each axis must be longer than 0.001.
        float length = x * x + y * y + z * z;
        return Float.isFinite(length) && length > 0.000001F;
    }

    /**
     * Epic Fight calls this draw with the joint poses, and it goes straight to the armature-based
     * path above.
     */
    public static final class Renderer extends DemonicCrownRenderer implements CuriosCompat.EpicFightCurioRenderer {
        @Override
        public void draw(ItemStack stack, SlotContext slot, LivingEntityPatch<LivingEntity> patch, LivingEntity entity,
                         CuriosLayer<LivingEntity, EntityModel<LivingEntity>> parent, PoseStack pose, MultiBufferSource buffers,
                         int light, OpenMatrix4f[] poses, float limbSwing, float limbSwingAmount,
                         float ageInTicks, float partialTicks) {
            DemonicCrownEpicFight.draw(patch, entity, pose, buffers, light, poses, partialTicks);
        }
    }
}
