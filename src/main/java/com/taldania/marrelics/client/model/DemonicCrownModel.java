/*
 * Defines the geometry of a jointed crown model for the game client and hands back its baked top
 * part. createLayer builds a tree of named parts: a bare crown part, a head part under it, and
 * under head a circlet, a front plate, horns, points, hooks, teeth and a group of stones. Each
 * jointed feature is a chain in which every joint is created under the one before it. The finished
 * mesh goes out with a 128 by 128 texture size, and the constructor later takes a root baked from
 * such a layer and keeps its crown part. TIPS and GEM are public constant points, each given as
 * [x, y, z].
 */
package com.taldania.marrelics.client.model;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;

/**
 * Final with only static building code plus one field, so an instance is just a holder for the
 * crown part taken from a baked root. The layer definition itself never depends on an instance and
 * can be built before any model exists.
 */
public final class DemonicCrownModel {

    /**
     * Layer key built from the resource location marrelics:demonic_crown and the layer name main.
     * The constructor only works with a root that contains a part named crown, and createLayer is
     * the code here that defines such a part, so the key and createLayer are meant to describe the
     * same model.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("marrelics", "demonic_crown"), "main");
    /**
     * Passed with the mesh into the layer definition at the end of createLayer. The first pair of
     * integers given for each cube in createLayer stays inside 0..124, which fits within this
     * width and the matching height.
     */
    public static final int TEXTURE_WIDTH = 128;
    /**
     * Kept equal to TEXTURE_WIDTH, giving a square 128 by 128 texture space.
     */
    public static final int TEXTURE_HEIGHT = 128;

    /** Координаты кончиков зубцов [x, y, z] в единицах модели. */
    public static final float[][] TIPS = {
            {  0.000000f, -13.275125f,  -5.473118f},
            {  6.843249f, -15.480069f,   0.190868f},
            { -6.843249f, -15.480069f,   0.190868f},
            {  4.050000f, -12.374624f,   5.837403f},
            { -4.050000f, -12.374624f,   5.837403f},
    };

    /**
     * A single point in the same [x, y, z] order as each TIPS entry. Like TIPS it is a mutable
     * public array, so any code that writes into it changes the value every other reader sees.
     */
    public static final float[] GEM = { 0.000000f, -7.080000f, -5.275000f};

    /**
     * Set once in the constructor and never reassigned; the whole crown, with head and every bone
     * below it, is reached through this one part.
     */
    public final ModelPart crown;

    /**
     * Expects root to be a baked part tree whose direct child is named crown. createLayer puts
     * crown directly under the mesh root, so a root baked from that definition has it at the right
     * level.
     */
    public DemonicCrownModel(ModelPart root) {
        // The string must match the "crown" name given to the top part in createLayer; if either
        // side is renamed alone, the two no longer agree.
        this.crown = root.m_171324_("crown");
    }

    /**
     * Builds a new definition on every call, and only calls further down the tree hold on to the
     * values returned by bone. Right-hand parts mirror left-hand ones by negating x and the z
     * rotation and by moving the cube origin to the other side. For example, hook_left_joint_1
     * sits at x 5.92 with rz -0.5585 and its cube starts at -0.225 with length 1.83, spanning
     * -0.225 to 1.605. hook_right_joint_1 sits at -5.92 with rz 0.5585 and starts at -1.605,
     * spanning -1.605 to 0.225. A change on one side needs the matching change on the other to
     * keep the crown symmetric.
     */
    public static LayerDefinition createLayer() {
        // Fresh per call, so two layer definitions never share part definitions.
        MeshDefinition mesh = new MeshDefinition();
        // The variable named root holds the crown part, not the mesh root. It is created from a
        // builder with nothing added, so it has no cubes of its own and only groups head and
        // everything under it. Every bone below is given head or a deeper joint as its parent, so
        // nothing else is attached directly to crown.
        PartDefinition root = mesh.m_171576_().m_171599_(
                "crown", CubeListBuilder.m_171558_(), PartPose.f_171404_);

        // head
        PartDefinition head = bone(root, "head", 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, CubeListBuilder.m_171558_());

        // iron_circlet
        PartDefinition ironCirclet = bone(head, "iron_circlet", 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, CubeListBuilder.m_171558_()
                .m_171514_(62, 33).m_171555_(false).m_171488_(-10.1f, -14.05f, -10.1f, 20.2f, 11.6f, 10.6f, new CubeDeformation(-5.05f))
                .m_171514_(0, 33).m_171555_(false).m_171488_(-10.1f, -14.05f, -0.5f, 20.2f, 12.6f, 10.6f, new CubeDeformation(-5.05f))
                .m_171514_(0, 0).m_171555_(false).m_171488_(-0.5f, -14.05f, -10.1f, 10.6f, 12.6f, 20.2f, new CubeDeformation(-5.05f))
                .m_171514_(62, 0).m_171555_(false).m_171488_(-10.1f, -14.05f, -10.1f, 10.6f, 12.6f, 20.2f, new CubeDeformation(-5.05f)));

        // corner_fang_left_joint_1
        bone(ironCirclet, "corner_fang_left_joint_1", 4.12f, -7.44f, -4.8f, 0.0f, 0.0f, -0.5236f, CubeListBuilder.m_171558_()
                .m_171514_(14, 0).m_171555_(false).m_171488_(-0.5f, -0.45f, -0.575f, 1.0f, 1.7f, 1.15f, new CubeDeformation(-0.375f)));

        // corner_fang_left_joint_2
        bone(ironCirclet, "corner_fang_left_joint_2", 4.8f, -6.42f, -3.95f, 0.0f, 0.0f, -0.4189f, CubeListBuilder.m_171558_()
                .m_171514_(76, 15).m_171555_(false).m_171488_(-0.5f, -0.45f, -0.575f, 1.0f, 1.7f, 1.15f, new CubeDeformation(-0.375f)));

        // corner_fang_right_joint_1
        bone(ironCirclet, "corner_fang_right_joint_1", -4.12f, -7.44f, -4.8f, 0.0f, 0.0f, 0.5236f, CubeListBuilder.m_171558_()
                .m_171514_(123, 32).m_171555_(false).m_171488_(-0.5f, -0.45f, -0.575f, 1.0f, 1.7f, 1.15f, new CubeDeformation(-0.375f)));

        // corner_fang_right_joint_2
        bone(ironCirclet, "corner_fang_right_joint_2", -4.8f, -6.42f, -3.95f, 0.0f, 0.0f, 0.4189f, CubeListBuilder.m_171558_()
                .m_171514_(65, 33).m_171555_(false).m_171488_(-0.5f, -0.45f, -0.575f, 1.0f, 1.7f, 1.15f, new CubeDeformation(-0.375f)));

        // front_v_plate
        PartDefinition frontVPlate = bone(head, "front_v_plate", 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, CubeListBuilder.m_171558_()
                .m_171514_(63, 6).m_171555_(false).m_171488_(-2.65f, -10.0f, -6.45f, 5.3f, 5.6f, 3.3f, new CubeDeformation(-1.4f)));

        // plate_downward_point
        bone(frontVPlate, "plate_downward_point", 0.0f, -5.95f, -4.8f, 0.0f, 0.0f, 0.7854f, CubeListBuilder.m_171558_()
                .m_171514_(10, 10).m_171555_(false).m_171488_(-1.45f, -1.45f, -0.975f, 2.9f, 2.9f, 1.95f, new CubeDeformation(-0.725f)));

        // plate_v_left
        bone(frontVPlate, "plate_v_left", 2.2f, -6.95f, -4.8f, 0.0f, 0.0f, -0.4636f, CubeListBuilder.m_171558_()
                .m_171514_(42, 0).m_171555_(false).m_171488_(-3.8f, -2.25f, -2.15f, 7.6f, 4.5f, 4.3f, new CubeDeformation(-1.9f)));

        // plate_v_right
        bone(frontVPlate, "plate_v_right", -2.2f, -6.95f, -4.8f, 0.0f, 0.0f, 0.4636f, CubeListBuilder.m_171558_()
                .m_171514_(104, 0).m_171555_(false).m_171488_(-3.8f, -2.25f, -2.15f, 7.6f, 4.5f, 4.3f, new CubeDeformation(-1.9f)));

        // front_point_joint_1
        PartDefinition frontPointJoint1 = bone(head, "front_point_joint_1", 0.0f, -8.8f, -4.95f, 0.1396f, 0.0f, 0.0f, CubeListBuilder.m_171558_()
                .m_171514_(42, 0).m_171555_(false).m_171488_(-0.5f, -2.38f, -0.5f, 1.0f, 2.71f, 1.0f, new CubeDeformation(-0.33f)));

        // front_point_joint_2
        PartDefinition frontPointJoint2 = bone(frontPointJoint1, "front_point_joint_2", 0.0f, -1.93f, 0.0f, -0.0873f, 0.0f, 0.0f, CubeListBuilder.m_171558_()
                .m_171514_(62, 0).m_171555_(false).m_171488_(-0.5f, -1.93f, -0.5f, 1.0f, 2.31f, 1.0f, new CubeDeformation(-0.38f)));

        // front_point_joint_3
        bone(frontPointJoint2, "front_point_joint_3", 0.0f, -1.43f, 0.0f, 0.1047f, 0.0f, 0.0f, CubeListBuilder.m_171558_()
                .m_171514_(76, 0).m_171555_(false).m_171488_(-0.5f, -1.59f, -0.5f, 1.0f, 2.03f, 1.0f, new CubeDeformation(-0.44f)));

        // horn_left_rake
        PartDefinition hornLeftRake = bone(head, "horn_left_rake", 5.25f, -8.7f, -1.25f, -0.2094f, 0.0f, 0.0f, CubeListBuilder.m_171558_());

        // horn_left_joint_1
        PartDefinition hornLeftJoint1 = bone(hornLeftRake, "horn_left_joint_1", 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.5236f, CubeListBuilder.m_171558_()
                .m_171514_(42, 9).m_171555_(false).m_171488_(-2.0f, -3.3f, -2.0f, 4.0f, 4.4f, 4.0f, new CubeDeformation(-1.1f)));

        // horn_left_joint_2
        PartDefinition hornLeftJoint2 = bone(hornLeftJoint1, "horn_left_joint_2", 0.0f, -1.95f, 0.0f, 0.0f, 0.0f, 0.1745f, CubeListBuilder.m_171558_()
                .m_171514_(120, 9).m_171555_(false).m_171488_(-1.0f, -2.34f, -1.0f, 2.0f, 2.63f, 2.0f, new CubeDeformation(-0.29f)));

        // horn_left_joint_3
        PartDefinition hornLeftJoint3 = bone(hornLeftJoint2, "horn_left_joint_3", 0.0f, -1.8f, 0.0f, 0.0f, 0.0f, -0.4363f, CubeListBuilder.m_171558_()
                .m_171514_(120, 14).m_171555_(false).m_171488_(-1.0f, -2.185f, -1.0f, 2.0f, 2.67f, 2.0f, new CubeDeformation(-0.485f)));

        // horn_left_joint_4
        PartDefinition hornLeftJoint4 = bone(hornLeftJoint3, "horn_left_joint_4", 0.0f, -1.45f, 0.0f, 0.0f, 0.0f, -0.4887f, CubeListBuilder.m_171558_()
                .m_171514_(124, 19).m_171555_(false).m_171488_(-0.5f, -1.775f, -0.5f, 1.0f, 1.95f, 1.0f, new CubeDeformation(-0.175f)));

        // horn_left_joint_5
        bone(hornLeftJoint4, "horn_left_joint_5", 0.0f, -1.35f, 0.0f, 0.0f, 0.0f, -0.2618f, CubeListBuilder.m_171558_()
                .m_171514_(104, 0).m_171555_(false).m_171488_(-0.5f, -1.66f, -0.5f, 1.0f, 2.02f, 1.0f, new CubeDeformation(-0.36f)));

        // back_point_left_joint_1
        PartDefinition backPointLeftJoint1 = bone(head, "back_point_left_joint_1", 4.05f, -8.9f, 4.9f, -0.2443f, 0.0f, 0.0f, CubeListBuilder.m_171558_()
                .m_171514_(124, 0).m_171555_(false).m_171488_(-0.5f, -1.73f, -0.5f, 1.0f, 2.06f, 1.0f, new CubeDeformation(-0.33f)));

        // back_point_left_joint_2
        PartDefinition backPointLeftJoint2 = bone(backPointLeftJoint1, "back_point_left_joint_2", 0.0f, -1.28f, 0.0f, -0.0524f, 0.0f, 0.0f, CubeListBuilder.m_171558_()
                .m_171514_(77, 4).m_171555_(false).m_171488_(-0.5f, -1.82f, -0.5f, 1.0f, 2.2f, 1.0f, new CubeDeformation(-0.38f)));

        // back_point_left_joint_3
        bone(backPointLeftJoint2, "back_point_left_joint_3", 0.0f, -1.32f, 0.0f, 0.0524f, 0.0f, 0.0f, CubeListBuilder.m_171558_()
                .m_171514_(124, 22).m_171555_(false).m_171488_(-0.5f, -1.44f, -0.5f, 1.0f, 1.88f, 1.0f, new CubeDeformation(-0.44f)));

        // hook_left_joint_1
        PartDefinition hookLeftJoint1 = bone(head, "hook_left_joint_1", 5.92f, -9.42f, -1.18f, 0.0f, 0.0f, -0.5585f, CubeListBuilder.m_171558_()
                .m_171514_(42, 18).m_171555_(false).m_171488_(-0.225f, -0.5f, -0.5f, 1.83f, 1.0f, 1.0f, new CubeDeformation(-0.225f)));

        // hook_left_joint_2
        bone(hookLeftJoint1, "hook_left_joint_2", 1.16f, 0.0f, 0.0f, 0.0f, 0.0f, 1.5359f, CubeListBuilder.m_171558_()
                .m_171514_(76, 18).m_171555_(false).m_171488_(-0.39f, -0.5f, -0.5f, 1.76f, 1.0f, 1.0f, new CubeDeformation(-0.39f)));

        // tooth_front_left_joint_1
        PartDefinition toothFrontLeftJoint1 = bone(head, "tooth_front_left_joint_1", 2.7f, -8.8f, -4.9f, 0.2094f, 0.0f, 0.0f, CubeListBuilder.m_171558_()
                .m_171514_(124, 25).m_171555_(false).m_171488_(-0.5f, -1.11f, -0.5f, 1.0f, 1.4f, 1.0f, new CubeDeformation(-0.29f)));

        // tooth_front_left_joint_2
        bone(toothFrontLeftJoint1, "tooth_front_left_joint_2", 0.0f, -0.7f, 0.0f, 0.1396f, 0.0f, 0.0f, CubeListBuilder.m_171558_()
                .m_171514_(124, 28).m_171555_(false).m_171488_(-0.5f, -1.54f, -0.5f, 1.0f, 1.93f, 1.0f, new CubeDeformation(-0.39f)));

        // tooth_corner_left_joint_1
        PartDefinition toothCornerLeftJoint1 = bone(head, "tooth_corner_left_joint_1", 4.86f, -8.8f, -3.5f, 0.0f, 0.0f, 0.2618f, CubeListBuilder.m_171558_()
                .m_171514_(113, 33).m_171555_(false).m_171488_(-0.5f, -0.99f, -0.5f, 1.0f, 1.26f, 1.0f, new CubeDeformation(-0.27f)));

        // tooth_corner_left_joint_2
        bone(toothCornerLeftJoint1, "tooth_corner_left_joint_2", 0.0f, -0.6f, 0.0f, 0.0f, 0.0f, 0.1222f, CubeListBuilder.m_171558_()
                .m_171514_(117, 33).m_171555_(false).m_171488_(-0.5f, -1.345f, -0.5f, 1.0f, 1.73f, 1.0f, new CubeDeformation(-0.385f)));

        // tooth_side_left_joint_1
        PartDefinition toothSideLeftJoint1 = bone(head, "tooth_side_left_joint_1", 4.91f, -8.8f, 1.75f, 0.0f, 0.0f, 0.2443f, CubeListBuilder.m_171558_()
                .m_171514_(120, 35).m_171555_(false).m_171488_(-0.5f, -1.11f, -0.5f, 1.0f, 1.36f, 1.0f, new CubeDeformation(-0.25f)));

        // tooth_side_left_joint_2
        bone(toothSideLeftJoint1, "tooth_side_left_joint_2", 0.0f, -0.74f, 0.0f, 0.0f, 0.0f, 0.1047f, CubeListBuilder.m_171558_()
                .m_171514_(124, 35).m_171555_(false).m_171488_(-0.5f, -1.625f, -0.5f, 1.0f, 2.0f, 1.0f, new CubeDeformation(-0.375f)));

        // tooth_back_left_joint_1
        PartDefinition toothBackLeftJoint1 = bone(head, "tooth_back_left_joint_1", 1.3f, -8.8f, 4.9f, -0.2443f, 0.0f, 0.0f, CubeListBuilder.m_171558_()
                .m_171514_(64, 36).m_171555_(false).m_171488_(-0.5f, -1.04f, -0.5f, 1.0f, 1.32f, 1.0f, new CubeDeformation(-0.28f)));

        // tooth_back_left_joint_2
        bone(toothBackLeftJoint1, "tooth_back_left_joint_2", 0.0f, -0.64f, 0.0f, -0.1047f, 0.0f, 0.0f, CubeListBuilder.m_171558_()
                .m_171514_(68, 36).m_171555_(false).m_171488_(-0.5f, -1.47f, -0.5f, 1.0f, 1.86f, 1.0f, new CubeDeformation(-0.39f)));

        // horn_right_rake
        PartDefinition hornRightRake = bone(head, "horn_right_rake", -5.25f, -8.7f, -1.25f, -0.2094f, 0.0f, 0.0f, CubeListBuilder.m_171558_());

        // horn_right_joint_1
        PartDefinition hornRightJoint1 = bone(hornRightRake, "horn_right_joint_1", 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, -0.5236f, CubeListBuilder.m_171558_()
                .m_171514_(104, 9).m_171555_(false).m_171488_(-2.0f, -3.3f, -2.0f, 4.0f, 4.4f, 4.0f, new CubeDeformation(-1.1f)));

        // horn_right_joint_2
        PartDefinition hornRightJoint2 = bone(hornRightJoint1, "horn_right_joint_2", 0.0f, -1.95f, 0.0f, 0.0f, 0.0f, -0.1745f, CubeListBuilder.m_171558_()
                .m_171514_(68, 15).m_171555_(false).m_171488_(-1.0f, -2.34f, -1.0f, 2.0f, 2.63f, 2.0f, new CubeDeformation(-0.29f)));

        // horn_right_joint_3
        PartDefinition hornRightJoint3 = bone(hornRightJoint2, "horn_right_joint_3", 0.0f, -1.8f, 0.0f, 0.0f, 0.0f, 0.4363f, CubeListBuilder.m_171558_()
                .m_171514_(0, 33).m_171555_(false).m_171488_(-1.0f, -2.185f, -1.0f, 2.0f, 2.67f, 2.0f, new CubeDeformation(-0.485f)));

        // horn_right_joint_4
        PartDefinition hornRightJoint4 = bone(hornRightJoint3, "horn_right_joint_4", 0.0f, -1.45f, 0.0f, 0.0f, 0.0f, 0.4887f, CubeListBuilder.m_171558_()
                .m_171514_(113, 36).m_171555_(false).m_171488_(-0.5f, -1.775f, -0.5f, 1.0f, 1.95f, 1.0f, new CubeDeformation(-0.175f)));

        // horn_right_joint_5
        bone(hornRightJoint4, "horn_right_joint_5", 0.0f, -1.35f, 0.0f, 0.0f, 0.0f, 0.2618f, CubeListBuilder.m_171558_()
                .m_171514_(42, 9).m_171555_(false).m_171488_(-0.5f, -1.66f, -0.5f, 1.0f, 2.02f, 1.0f, new CubeDeformation(-0.36f)));

        // back_point_right_joint_1
        PartDefinition backPointRightJoint1 = bone(head, "back_point_right_joint_1", -4.05f, -8.9f, 4.9f, -0.2443f, 0.0f, 0.0f, CubeListBuilder.m_171558_()
                .m_171514_(104, 9).m_171555_(false).m_171488_(-0.5f, -1.73f, -0.5f, 1.0f, 2.06f, 1.0f, new CubeDeformation(-0.33f)));

        // back_point_right_joint_2
        PartDefinition backPointRightJoint2 = bone(backPointRightJoint1, "back_point_right_joint_2", 0.0f, -1.28f, 0.0f, -0.0524f, 0.0f, 0.0f, CubeListBuilder.m_171558_()
                .m_171514_(116, 9).m_171555_(false).m_171488_(-0.5f, -1.82f, -0.5f, 1.0f, 2.2f, 1.0f, new CubeDeformation(-0.38f)));

        // back_point_right_joint_3
        bone(backPointRightJoint2, "back_point_right_joint_3", 0.0f, -1.32f, 0.0f, 0.0524f, 0.0f, 0.0f, CubeListBuilder.m_171558_()
                .m_171514_(51, 37).m_171555_(false).m_171488_(-0.5f, -1.44f, -0.5f, 1.0f, 1.88f, 1.0f, new CubeDeformation(-0.44f)));

        // hook_right_joint_1
        PartDefinition hookRightJoint1 = bone(head, "hook_right_joint_1", -5.92f, -9.42f, -1.18f, 0.0f, 0.0f, 0.5585f, CubeListBuilder.m_171558_()
                .m_171514_(48, 18).m_171555_(false).m_171488_(-1.605f, -0.5f, -0.5f, 1.83f, 1.0f, 1.0f, new CubeDeformation(-0.225f)));

        // hook_right_joint_2
        bone(hookRightJoint1, "hook_right_joint_2", -1.16f, 0.0f, 0.0f, 0.0f, 0.0f, -1.5359f, CubeListBuilder.m_171558_()
                .m_171514_(104, 18).m_171555_(false).m_171488_(-1.37f, -0.5f, -0.5f, 1.76f, 1.0f, 1.0f, new CubeDeformation(-0.39f)));

        // tooth_front_right_joint_1
        PartDefinition toothFrontRightJoint1 = bone(head, "tooth_front_right_joint_1", -2.7f, -8.8f, -4.9f, 0.2094f, 0.0f, 0.0f, CubeListBuilder.m_171558_()
                .m_171514_(55, 37).m_171555_(false).m_171488_(-0.5f, -1.11f, -0.5f, 1.0f, 1.4f, 1.0f, new CubeDeformation(-0.29f)));

        // tooth_front_right_joint_2
        bone(toothFrontRightJoint1, "tooth_front_right_joint_2", 0.0f, -0.7f, 0.0f, 0.1396f, 0.0f, 0.0f, CubeListBuilder.m_171558_()
                .m_171514_(59, 37).m_171555_(false).m_171488_(-0.5f, -1.54f, -0.5f, 1.0f, 1.93f, 1.0f, new CubeDeformation(-0.39f)));

        // tooth_corner_right_joint_1
        PartDefinition toothCornerRightJoint1 = bone(head, "tooth_corner_right_joint_1", -4.86f, -8.8f, -3.5f, 0.0f, 0.0f, -0.2618f, CubeListBuilder.m_171558_()
                .m_171514_(117, 37).m_171555_(false).m_171488_(-0.5f, -0.99f, -0.5f, 1.0f, 1.26f, 1.0f, new CubeDeformation(-0.27f)));

        // tooth_corner_right_joint_2
        bone(toothCornerRightJoint1, "tooth_corner_right_joint_2", 0.0f, -0.6f, 0.0f, 0.0f, 0.0f, -0.1222f, CubeListBuilder.m_171558_()
                .m_171514_(0, 38).m_171555_(false).m_171488_(-0.5f, -1.345f, -0.5f, 1.0f, 1.73f, 1.0f, new CubeDeformation(-0.385f)));

        // tooth_side_right_joint_1
        PartDefinition toothSideRightJoint1 = bone(head, "tooth_side_right_joint_1", -4.91f, -8.8f, 1.75f, 0.0f, 0.0f, -0.2443f, CubeListBuilder.m_171558_()
                .m_171514_(4, 38).m_171555_(false).m_171488_(-0.5f, -1.11f, -0.5f, 1.0f, 1.36f, 1.0f, new CubeDeformation(-0.25f)));

        // tooth_side_right_joint_2
        bone(toothSideRightJoint1, "tooth_side_right_joint_2", 0.0f, -0.74f, 0.0f, 0.0f, 0.0f, -0.1047f, CubeListBuilder.m_171558_()
                .m_171514_(121, 38).m_171555_(false).m_171488_(-0.5f, -1.625f, -0.5f, 1.0f, 2.0f, 1.0f, new CubeDeformation(-0.375f)));

        // tooth_back_right_joint_1
        PartDefinition toothBackRightJoint1 = bone(head, "tooth_back_right_joint_1", -1.3f, -8.8f, 4.9f, -0.2443f, 0.0f, 0.0f, CubeListBuilder.m_171558_()
                .m_171514_(62, 39).m_171555_(false).m_171488_(-0.5f, -1.04f, -0.5f, 1.0f, 1.32f, 1.0f, new CubeDeformation(-0.28f)));

        // tooth_back_right_joint_2
        bone(toothBackRightJoint1, "tooth_back_right_joint_2", 0.0f, -0.64f, 0.0f, -0.1047f, 0.0f, 0.0f, CubeListBuilder.m_171558_()
                .m_171514_(66, 39).m_171555_(false).m_171488_(-0.5f, -1.47f, -0.5f, 1.0f, 1.86f, 1.0f, new CubeDeformation(-0.39f)));

        // blood_stones
        bone(head, "blood_stones", 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171555_(false).m_171488_(-2.5f, -10.03f, -6.825f, 5.0f, 5.9f, 3.35f, new CubeDeformation(-1.55f))
                .m_171514_(66, 0).m_171555_(false).m_171488_(4.155f, -9.5f, -2.625f, 1.95f, 3.0f, 2.75f, new CubeDeformation(-0.875f))
                .m_171514_(9, 15).m_171555_(false).m_171488_(2.675f, -9.5f, 4.155f, 2.75f, 3.0f, 1.95f, new CubeDeformation(-0.875f))
                .m_171514_(54, 9).m_171555_(false).m_171488_(2.15f, -9.15f, -5.78f, 2.0f, 2.0f, 1.46f, new CubeDeformation(-0.7f))
                .m_171514_(0, 16).m_171555_(false).m_171488_(4.32f, -8.75f, 1.85f, 1.46f, 2.0f, 2.0f, new CubeDeformation(-0.7f))
                .m_171514_(0, 10).m_171555_(false).m_171488_(-6.105f, -9.5f, -2.625f, 1.95f, 3.0f, 2.75f, new CubeDeformation(-0.875f))
                .m_171514_(58, 15).m_171555_(false).m_171488_(-5.425f, -9.5f, 4.155f, 2.75f, 3.0f, 1.95f, new CubeDeformation(-0.875f))
                .m_171514_(51, 33).m_171555_(false).m_171488_(-4.15f, -9.15f, -5.78f, 2.0f, 2.0f, 1.46f, new CubeDeformation(-0.7f))
                .m_171514_(58, 33).m_171555_(false).m_171488_(-5.78f, -8.75f, 1.85f, 1.46f, 2.0f, 2.0f, new CubeDeformation(-0.7f)));

        // The mesh already holds the full tree at this point; every bone call above has written
        // into it through its parent chain, so this return needs no further assembly. The pair of
        // texture sizes follows it in width, height order.
        return LayerDefinition.m_171565_(mesh, TEXTURE_WIDTH, TEXTURE_HEIGHT);
    }

    /**
     * The three position floats come before the three rotation floats, in x, y, z order for each
     * group. Rotations are in radians, as the Minecraft model pose uses. The returned part becomes
     * the parent for the next joint in a chain, so each joint's offset and rotation are measured
     * in the frame of the joint before it. For example, horn_left_joint_2 sits 1.95 units up from
     * horn_left_joint_1 along that joint's already rotated axes. hook_left_joint_2 adds rz 1.5359
     * on top of hook_left_joint_1's -0.5585, which turns to a net 0.9774 about z, since both turns
     * are about the same axis.
     */
    private static PartDefinition bone(PartDefinition parent, String name,
                                       float x, float y, float z,
                                       float rx, float ry, float rz,
                                       CubeListBuilder cubes) {
        // The pose is built from the six floats on each call and attached with the cubes under the
        // given name on parent. Every name createLayer passes is distinct, and each one ends up as
        // a separate part in the baked tree.
        return parent.m_171599_(name, cubes, PartPose.m_171423_(x, y, z, rx, ry, rz));
    }
}
