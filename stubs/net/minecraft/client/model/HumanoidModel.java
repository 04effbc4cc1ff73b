// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

/** Head, hat, body, two arms and two legs. */
public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> implements ArmedModel {
    /** head. */
    public final ModelPart f_102808_;
    /** hat. */
    public final ModelPart f_102809_;
    /** body. */
    public final ModelPart f_102810_;
    /** rightArm. */
    public final ModelPart f_102811_;
    /** leftArm. */
    public final ModelPart f_102812_;
    /** rightLeg. */
    public final ModelPart f_102813_;
    /** leftLeg. */
    public final ModelPart f_102814_;
    /** leftArmPose. */
    public ArmPose f_102815_ = ArmPose.EMPTY;
    /** rightArmPose. */
    public ArmPose f_102816_ = ArmPose.EMPTY;
    /** crouching. */
    public boolean f_102817_;
    /** swimAmount. */
    public float f_102818_;

    public HumanoidModel(ModelPart root) {
        this.f_102808_ = root.m_171324_("head");
        this.f_102809_ = root.m_171324_("hat");
        this.f_102810_ = root.m_171324_("body");
        this.f_102811_ = root.m_171324_("right_arm");
        this.f_102812_ = root.m_171324_("left_arm");
        this.f_102813_ = root.m_171324_("right_leg");
        this.f_102814_ = root.m_171324_("left_leg");
    }

    /**
     * createMesh: the seven humanoid parts (head, hat, body, arms, legs) with the standard boxes
     * grown by the deformation, lowered by yOffset.
     */
    public static MeshDefinition m_170681_(CubeDeformation grow, float yOffset) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        box(root, "head", 0, 0, -4, -8, -4, 8, 8, 8, grow, 0, yOffset, 0);
        // The hat uses the same deformation as the head here, while Minecraft's createMesh grows
        // the hat by a further 0.5 over the given deformation.
        box(root, "hat", 32, 0, -4, -8, -4, 8, 8, 8, grow, 0, yOffset, 0);
        box(root, "body", 16, 16, -4, 0, -2, 8, 12, 4, grow, 0, yOffset, 0);
        box(root, "right_arm", 40, 16, -3, -2, -2, 4, 12, 4, grow, -5, 2 + yOffset, 0);
        box(root, "left_arm", 40, 16, -1, -2, -2, 4, 12, 4, grow, 5, 2 + yOffset, 0);
        box(root, "right_leg", 0, 16, -2, 0, -2, 4, 12, 4, grow, -1.9F, 12 + yOffset, 0);
        box(root, "left_leg", 0, 16, -2, 0, -2, 4, 12, 4, grow, 1.9F, 12 + yOffset, 0);
        return mesh;
    }

    private static void box(PartDefinition root, String name, int u, int v, float x, float y, float z,
                            float w, float h, float d, CubeDeformation grow, float px, float py, float pz) {
        CubeListBuilder cubes = CubeListBuilder.m_171558_().m_171514_(u, v).m_171488_(x, y, z, w, h, d, grow);
        if (name.startsWith("left_")) {
            cubes = CubeListBuilder.m_171558_().m_171514_(u, v).m_171480_().m_171488_(x, y, z, w, h, d, grow);
        }
        root.m_171599_(name, cubes, PartPose.m_171423_(px, py, pz, 0, 0, 0));
    }

    /** setupAnim: head follows the look angles, arms and legs swing with the walk. */
    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
                        float headPitch) {
        // Only the walk swing and the riding pose are set here; Minecraft's setupAnim also applies
        // arm poses, crouching, swimming, the idle arm bob from ageInTicks and the attack swing.
        f_102808_.f_104204_ = netHeadYaw * ((float) Math.PI / 180.0F);
        f_102808_.f_104203_ = headPitch * ((float) Math.PI / 180.0F);
        f_102810_.f_104204_ = 0.0F;
        float swing = limbSwing * 0.6662F;
        f_102811_.f_104203_ = (float) Math.cos(swing + Math.PI) * 2.0F * limbSwingAmount * 0.5F;
        f_102812_.f_104203_ = (float) Math.cos(swing) * 2.0F * limbSwingAmount * 0.5F;
        f_102811_.f_104205_ = 0.0F;
        f_102812_.f_104205_ = 0.0F;
        f_102813_.f_104203_ = (float) Math.cos(swing) * 1.4F * limbSwingAmount;
        f_102814_.f_104203_ = (float) Math.cos(swing + Math.PI) * 1.4F * limbSwingAmount;
        if (f_102609_) {
            f_102811_.f_104203_ -= (float) Math.PI / 5.0F;
            f_102812_.f_104203_ -= (float) Math.PI / 5.0F;
            // Riding sets only the leg pitch here; Minecraft also turns the legs outward with a
            // small yaw and roll.
            f_102813_.f_104203_ = -1.4137167F;
            f_102814_.f_104203_ = -1.4137167F;
        }
        f_102809_.m_104315_(f_102808_);
    }

    /** renderToBuffer: head, hat, body, arms, legs. */
    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer consumer, int light, int overlay,
                        float red, float green, float blue, float alpha) {
        for (ModelPart part : parts()) {
            part.m_104306_(poseStack, consumer, light, overlay, red, green, blue, alpha);
        }
    }

    ModelPart[] parts() {
        return new ModelPart[] {f_102808_, f_102809_, f_102810_, f_102811_, f_102812_, f_102813_, f_102814_};
    }

    /** copyPropertiesTo: the other model takes this one's pose and flags. */
    public void m_102872_(HumanoidModel<T> other) {
        other.f_102608_ = f_102608_;
        other.f_102609_ = f_102609_;
        other.f_102610_ = f_102610_;
        other.f_102815_ = f_102815_;
        other.f_102816_ = f_102816_;
        other.f_102817_ = f_102817_;
        other.f_102818_ = f_102818_;
        other.f_102808_.m_104315_(f_102808_);
        other.f_102809_.m_104315_(f_102809_);
        other.f_102810_.m_104315_(f_102810_);
        other.f_102811_.m_104315_(f_102811_);
        other.f_102812_.m_104315_(f_102812_);
        other.f_102813_.m_104315_(f_102813_);
        other.f_102814_.m_104315_(f_102814_);
    }

    /** setAllVisible. */
    public void m_8009_(boolean visible) {
        for (ModelPart part : parts()) {
            part.f_104207_ = visible;
        }
    }

    /** translateToHand. */
    @Override
    public void m_6002_(HumanoidArm arm, PoseStack poseStack) {
        (arm == HumanoidArm.LEFT ? f_102812_ : f_102811_).m_104299_(poseStack);
    }

    /** How an arm is held. */
    public enum ArmPose {
        /**
         * Only EMPTY exists here; Minecraft's ArmPose also has held-item poses such as ITEM, BLOCK
         * and BOW_AND_ARROW.
         */
        EMPTY
    }
}
