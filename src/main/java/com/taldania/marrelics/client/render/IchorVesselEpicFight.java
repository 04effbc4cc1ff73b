/*
 * Draws the vessel on Epic Fight's animated torso instead of the vanilla model.
 * registerCurioRenderer ties the vessel item to a Renderer, whose draw hands off to the static
 * draw. That method finds the Torso joint, checks its animated pose, pushes the pose stack and
 * moves into joint space. It then shifts and flips into the frame the vessel visuals expect, draws
 * through IchorVesselVisuals and pops. Every early return comes before the push, so the stack
 * stays balanced.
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
 * Epic Fight's version of the vessel: draws it on the animated torso joint.
 */
public final class IchorVesselEpicFight {

    private IchorVesselEpicFight() {}

    public static void registerCurioRenderer() {
        CuriosRendererRegistry.register(ModItems.ICHOR_VESSEL.get(), Renderer::new);
    }

    static void draw(LivingEntityPatch<?> entitypatch, LivingEntity entity, ItemStack stack, PoseStack poseStack,
                     MultiBufferSource buffer, int packedLight, OpenMatrix4f[] poses, float partialTicks) {
        // Nothing is drawn on an invisible entity.
        if (entity.m_20145_()) return;

        Armature armature = entitypatch.getArmature();
        if (armature == null) return;

        Joint torso = armature.searchJointByName("Torso");
        // The joint id indexes poses, so a joint whose id falls outside the array is skipped
        // rather than read.
        if (torso == null || torso.getId() < 0 || torso.getId() >= poses.length) return;

        OpenMatrix4f pose = poses[torso.getId()];
        if (pose == null || !sound(pose)) return;

        poseStack.m_85836_();

        // Move into the torso joint's space.
        OpenMatrix4f world = new OpenMatrix4f(pose).mulBack(torso.getToOrigin());
        MathUtils.mulStack(poseStack, world);

        // Shift and flip from the joint's frame into the frame the vessel visuals expect.
        poseStack.m_85837_(0.0, 1.5, 0.0);
        // Negating both x and y is a half turn about z.
        poseStack.m_85841_(-1.0f, -1.0f, 1.0f);

        IchorVesselVisuals.draw(entity, stack, poseStack, buffer, packedLight, partialTicks);
        poseStack.m_85849_();
    }

    /** Rejects joint matrices with a degenerate axis or a non-finite translation. */
    private static boolean sound(OpenMatrix4f m) {
        // Each of the three axis groups must have a finite, non-negligible squared length, so an
        // all-zero group gives 0 and fails. The translation is checked through its sum, which is
        // non-finite if any part is.
        return axis(m.m00, m.m01, m.m02) && axis(m.m10, m.m11, m.m12) && axis(m.m20, m.m21, m.m22)
                && Float.isFinite(m.m30 + m.m31 + m.m32);
    }

    private static boolean axis(float x, float y, float z) {
        float d = x * x + y * y + z * z;
        return Float.isFinite(d) && d > 1.0e-6f;
    }

    /**
     * Inherits the rest of its behaviour from IchorVesselRenderer; only the Epic Fight draw is
     * overridden here.
     */
    public static final class Renderer extends IchorVesselRenderer implements CuriosCompat.EpicFightCurioRenderer {

        @Override
        public void draw(ItemStack stack, SlotContext slotContext, LivingEntityPatch<LivingEntity> patch, LivingEntity entity,
                         CuriosLayer<LivingEntity, EntityModel<LivingEntity>> layer, PoseStack poseStack,
                         MultiBufferSource buffer, int light, OpenMatrix4f[] poses,
                         float bob, float yaw, float pitch, float partialTicks) {
            // Bob, yaw and pitch go unused; placement comes only from the joint pose.
            IchorVesselEpicFight.draw(patch, entity, stack, poseStack, buffer, light, poses, partialTicks);
        }
    }
}
