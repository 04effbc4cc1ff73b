/*
 * Draws the worn lantern from Epic Fight's posed armature rather than from a vanilla model part.
 * Curios gets a Renderer for the lantern item, and its Epic Fight hook forwards to the static
 * draw. That draw looks up the "Torso" and "Thigh_R" joints and takes each one's matrix from the
 * poses array, rejecting any matrix that is missing, out of range or not finite. Without a usable
 * torso nothing is drawn. A missing thigh only passes a null box to DeadLightLanternVisuals.draw.
 */
package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.taldania.marrelics.client.DeadLightLanternSwing;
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
 * Renders the lantern on Epic Fight's animated player instead of the vanilla
 * humanoid, placed from the posed torso joint and swinging against the posed
 * right thigh.
 */
public final class DeadLightLanternEpicFight {
    private DeadLightLanternEpicFight() {
    }

    public static void registerCurioRenderer() {
        CuriosRendererRegistry.register(ModItems.DEAD_LIGHT_LANTERN.get(), Renderer::new);
    }

    /**
     * Because it extends DeadLightLanternRenderer, the humanoid render path is kept as well. The
     * Epic Fight hook ignores bob, yaw and pitch.
     */
    public static final class Renderer extends DeadLightLanternRenderer implements CuriosCompat.EpicFightCurioRenderer {
        @Override
        public void draw(ItemStack stack, SlotContext slot, LivingEntityPatch<LivingEntity> patch,
                         LivingEntity entity, CuriosLayer<LivingEntity, EntityModel<LivingEntity>> layer,
                         PoseStack pose, MultiBufferSource buffer, int light, OpenMatrix4f[] poses,
                         float bob, float yaw, float pitch, float partialTicks) {
            DeadLightLanternEpicFight.draw(patch, entity, pose, buffer, light, poses, partialTicks);
        }
    }

    static void draw(LivingEntityPatch<?> patch, LivingEntity entity, PoseStack pose, MultiBufferSource buffer,
                     int light, OpenMatrix4f[] poses, float partialTicks) {
        if (entity.m_20145_()) return;
        Armature armature = patch.getArmature();
        if (armature == null) return;

        Joint torsoJoint = armature.searchJointByName("Torso");
        OpenMatrix4f torso = posed(torsoJoint, poses);
        // The torso gives the lantern its place, so a missing torso joint or an unusable torso
        // matrix ends the draw here.
        if (torso == null) return;

        Joint thighJoint = armature.searchJointByName("Thigh_R");
        OpenMatrix4f hip = posed(thighJoint, poses);
        DeadLightLanternSwing.Box thigh = null;
        if (hip != null) {
            pose.m_85836_();
            inBodyPixels(pose, hip, thighJoint);
            // The bounds are x from -4.4 to 0.6, y from 11.5 to 18.5 and z from -2.5 to 2.5. That
            // makes a box 5 by 7 by 5 pixels, the same size as the humanoid renderer's leg box but
            // offset for the joint's space.
            thigh = DeadLightLanternVisuals.box(entity, pose, -4.4, 11.5, -2.5, 0.6, 18.5, 2.5);
            pose.m_85849_();
        }

        pose.m_85836_();
        inBodyPixels(pose, torso, torsoJoint);
        // The thigh box was built in the hip's space before this point, and the lantern is drawn
        // in the torso's space.
        DeadLightLanternVisuals.draw(entity, pose, buffer, light, partialTicks, thigh);
        pose.m_85849_();
    }

    /** Moves the pose stack into the posed joint's space, in model pixels with X and Y flipped. */
    private static void inBodyPixels(PoseStack pose, OpenMatrix4f posed, Joint joint) {
        // The posed matrix is multiplied by the joint's to-origin matrix on a new OpenMatrix4f, so
        // the entry in poses is not mutated by mulBack.
        MathUtils.mulStack(pose, new OpenMatrix4f(posed).mulBack(joint.getToOrigin()));
        pose.m_85837_(0.0, 1.5, 0.0);
        pose.m_85841_(-1.0F, -1.0F, 1.0F);
    }

    private static OpenMatrix4f posed(Joint joint, OpenMatrix4f[] poses) {
        // A joint id below zero or at or past poses.length yields null, so a short poses array
        // never throws.
        if (joint == null || joint.getId() < 0 || joint.getId() >= poses.length) return null;
        OpenMatrix4f matrix = poses[joint.getId()];
        return matrix != null && sound(matrix) ? matrix : null;
    }

    /** Whether the matrix has finite, non-degenerate axes and a finite translation. */
    private static boolean sound(OpenMatrix4f m) {
        // The translation is checked through the sum of its three parts. A NaN or infinity in any
        // one of them makes the sum non-finite.
        return axis(m.m00, m.m01, m.m02) && axis(m.m10, m.m11, m.m12) && axis(m.m20, m.m21, m.m22)
                && Float.isFinite(m.m30 + m.m31 + m.m32);
    }

    private static boolean axis(float x, float y, float z) {
        float length = x * x + y * y + z * z;
        // The threshold applies to the squared length, so an axis must be longer than 0.001. An
        // axis scaled to zero is rejected, and a NaN length fails isFinite.
        return Float.isFinite(length) && length > 1.0e-6F;
    }
}
