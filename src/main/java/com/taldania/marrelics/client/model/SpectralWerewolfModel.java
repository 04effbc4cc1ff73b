/*
 * Builds and drives a jointed model with a head, jaw, four limbs and a segmented tail, for
 * Minecraft's client model classes. createBodyLayer declares a tree of named parts, each made of
 * cuboids carried by the private Cuboid record and added through part(). The constructor then
 * walks a ModelPart tree by those same names and keeps references to the parts that animate moves.
 * animate turns per-frame inputs into offsets added to those parts' fields. render draws the whole
 * tree from root with the caller's colour and a bounded alpha, and writes no part fields itself,
 * so it draws whatever state the latest animate call left.
 */
package com.taldania.marrelics.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

/**
 * Instances hold only final part references, set once in the constructor; all changing state lives
 * in the ModelPart objects, which animate edits in place.
 */
public final class SpectralWerewolfModel {
    /**
     * Top of the part tree: animate iterates its parts before applying any offset, and render
     * draws everything through it.
     */
    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart torso;
    private final ModelPart abdomen;
    /**
     * The trunk chain runs body, pelvis, abdomen, torso, so the pelvis rather than the torso is
     * the ancestor of the trunk; an offset on pelvis carries the abdomen, torso, neck, head, arms,
     * thighs and tail with it.
     */
    private final ModelPart pelvis;
    private final ModelPart neck;
    private final ModelPart head;
    private final ModelPart jaw;
    private final ModelPart leftEar;
    private final ModelPart rightEar;
    private final ModelPart leftArm;
    private final ModelPart rightArm;
    private final ModelPart leftForearm;
    private final ModelPart rightForearm;
    private final ModelPart leftFrontPaw;
    private final ModelPart rightFrontPaw;
    private final ModelPart leftThigh;
    private final ModelPart rightThigh;
    private final ModelPart leftShin;
    private final ModelPart rightShin;
    private final ModelPart leftHock;
    private final ModelPart rightHock;
    private final ModelPart leftHindPaw;
    private final ModelPart rightHindPaw;
    /**
     * First of four nested tail segments, each the child of the one before, so the separate
     * offsets animate gives base, mid, tip and wisp add up along the chain.
     */
    private final ModelPart tailBase;
    private final ModelPart tailMid;
    private final ModelPart tailTip;
    private final ModelPart tailWisp;

    /**
     * Each part is fetched with m_171324_ from its parent, using the exact name and nesting that
     * createBodyLayer registers. A child can only be fetched once its parent field is set, which
     * is why pelvis comes before abdomen and torso. Renaming a part in createBodyLayer, or moving
     * it under a different parent, needs the matching change here.
     */
    public SpectralWerewolfModel(ModelPart root) {
        this.root = root;
        this.body = root.m_171324_("body");
        this.pelvis = body.m_171324_("pelvis");
        this.abdomen = pelvis.m_171324_("abdomen");
        this.torso = abdomen.m_171324_("torso");
        this.neck = torso.m_171324_("neck");
        this.head = neck.m_171324_("head");
        this.jaw = head.m_171324_("jaw");
        this.leftEar = head.m_171324_("left_ear");
        this.rightEar = head.m_171324_("right_ear");
        // Front legs hang from torso, while thighs and tail hang from pelvis, so trunk offsets in
        // animate reach the two limb pairs through different joints.
        this.leftArm = torso.m_171324_("left_arm");
        this.rightArm = torso.m_171324_("right_arm");
        this.leftForearm = leftArm.m_171324_("left_forearm");
        this.rightForearm = rightArm.m_171324_("right_forearm");
        this.leftFrontPaw = leftForearm.m_171324_("left_front_paw");
        this.rightFrontPaw = rightForearm.m_171324_("right_front_paw");
        this.leftThigh = pelvis.m_171324_("left_thigh");
        this.rightThigh = pelvis.m_171324_("right_thigh");
        this.leftShin = leftThigh.m_171324_("left_shin");
        this.rightShin = rightThigh.m_171324_("right_shin");
        this.leftHock = leftShin.m_171324_("left_hock");
        this.rightHock = rightShin.m_171324_("right_hock");
        this.leftHindPaw = leftHock.m_171324_("left_hind_paw");
        this.rightHindPaw = rightHock.m_171324_("right_hind_paw");
        this.tailBase = pelvis.m_171324_("tail_base");
        this.tailMid = tailBase.m_171324_("tail_mid");
        this.tailTip = tailMid.m_171324_("tail_tip");
        this.tailWisp = tailTip.m_171324_("tail_wisp");
    }

    /**
     * Declares the part tree in parent-before-child order: each part() call returns the
     * PartDefinition that later calls use as a parent, so a child's statement must follow its
     * parent's. Paired side parts repeat their geometry with the pose's first, fifth and sixth
     * values negated. For example, left_dorsal_mane has (4.5, -9, -1.2, -1.1868, 0.1745, 0.6109)
     * and right_dorsal_mane has (-4.5, -9, -1.2, -1.1868, -0.1745, -0.6109). Changing one side
     * therefore needs the mirrored change on the other.
     */
    @SuppressWarnings("java:S1192")
    public static LayerDefinition createBodyLayer() {
        // The mesh owns the whole tree; its root from m_171576_ is where body attaches, and the
        // same mesh is handed to LayerDefinition at the end.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // body has no cuboids: calling part() with an empty box list yields a bare pivot whose
        // pose places everything beneath it. upper_fangs and lower_fangs are built the same way to
        // group their teeth.
        PartDefinition body = part(root, "body", PartPose.m_171423_(0F, 24F, 0F, 0F, 0F, 0F));
        // Pelvis, abdomen and torso each nest in the one before, so their poses compound: the
        // torso is placed relative to the abdomen, and the abdomen relative to the pelvis.
        PartDefinition pelvis = part(body, "pelvis",
                PartPose.m_171423_(0F, -17.959F, 13.0358F, 0.1396F, 0F, 0F),
                box(34, 20, -3.4F, -2.7F, -3.2F, 6.8F, 5.8F, 6.4F, 0.04F, false, 1F),
                box(34, 20, -3.6F, -2.5F, 0F, 7.2F, 4.4F, 3.8F, 0.02F, false, 1F));
        PartDefinition abdomen = part(pelvis, "abdomen",
                PartPose.m_171423_(0F, -1.8F, -4.5F, 0.1745F, 0F, 0F),
                box(0, 20, -3.4F, -3.2F, -3.8F, 6.8F, 6.4F, 7.6F, 0.04F, false, 1F),
                box(0, 20, -2.9F, -0.4F, -3.3F, 5.8F, 3.5F, 6.8F, -0.04F, false, 1F));
        PartDefinition torso = part(abdomen, "torso",
                PartPose.m_171423_(0F, -2.2F, -5.7F, 0.2094F, 0F, 0F),
                box(0, 0, -5.5F, -8.4F, -4.2F, 11F, 10.8F, 8.4F, 0.08F, false, 1F),
                box(38, 0, -7.5F, -7.5F, -3.4F, 15F, 5.8F, 7.4F, 0.05F, false, 1F),
                box(78, 0, -3.5F, -3.4F, -4.8F, 7F, 6.1F, 5.5F, -0.04F, false, 1F),
                box(64, 18, -4.3F, -8.8F, -3.4F, 8.6F, 3.5F, 5.5F, 0.02F, false, 1F));

        // The front, mid and rear dorsal manes use identical five-cuboid lists and differ only in
        // pose, so a shape change must be copied to all three. Each list holds three flat cards
        // with zero depth and two with zero width, all at texture scale 0.25.
        part(torso, "dorsal_mane_front",
                PartPose.m_171423_(0F, -10F, -3F, -1.1868F, 0F, 0F),
                box(48, 24, -2.5F, -4.1F, 0F, 5F, 6F, 0F, 0F, false, 0.25F),
                box(48, 24, -4.8F, -3.4F, -0.25F, 5F, 6F, 0F, 0F, false, 0.25F),
                box(48, 24, -0.2F, -3.6F, 0.25F, 5F, 6F, 0F, 0F, true, 0.25F),
                box(42, 21, -1.7F, -4.3F, -1.5F, 0F, 6F, 3F, 0F, false, 0.25F),
                box(42, 21, 1.7F, -4.5F, -1.5F, 0F, 6F, 3F, 0F, true, 0.25F));
        part(torso, "dorsal_mane_mid",
                PartPose.m_171423_(0F, -9.8F, -0.5F, -1.2566F, 0F, 0F),
                box(48, 24, -2.5F, -4.1F, 0F, 5F, 6F, 0F, 0F, false, 0.25F),
                box(48, 24, -4.8F, -3.4F, -0.25F, 5F, 6F, 0F, 0F, false, 0.25F),
                box(48, 24, -0.2F, -3.6F, 0.25F, 5F, 6F, 0F, 0F, true, 0.25F),
                box(42, 21, -1.7F, -4.3F, -1.5F, 0F, 6F, 3F, 0F, false, 0.25F),
                box(42, 21, 1.7F, -4.5F, -1.5F, 0F, 6F, 3F, 0F, true, 0.25F));
        part(torso, "dorsal_mane_rear",
                PartPose.m_171423_(0F, -8.7F, 2F, -1.2217F, 0F, 0F),
                box(48, 24, -2.5F, -4.1F, 0F, 5F, 6F, 0F, 0F, false, 0.25F),
                box(48, 24, -4.8F, -3.4F, -0.25F, 5F, 6F, 0F, 0F, false, 0.25F),
                box(48, 24, -0.2F, -3.6F, 0.25F, 5F, 6F, 0F, 0F, true, 0.25F),
                box(42, 21, -1.7F, -4.3F, -1.5F, 0F, 6F, 3F, 0F, false, 0.25F),
                box(42, 21, 1.7F, -4.5F, -1.5F, 0F, 6F, 3F, 0F, true, 0.25F));
        part(torso, "dorsal_mane_trailing",
                PartPose.m_171423_(0F, -8F, 3F, 0.1745F, 0F, 0F),
                box(0, 24, -2.6F, -0.5F, 0F, 3F, 6F, 0F, 0F, false, 0.25F),
                box(0, 24, -0.4F, -0.2F, 0.05F, 3F, 6F, 0F, 0F, true, 0.25F),
                box(10, 21, 0F, -0.3F, -1.5F, 0F, 6F, 3F, 0F, false, 0.25F));
        // abdomen_mane hangs from abdomen, not torso, so it follows the abdomen offsets in animate
        // and ignores the torso's.
        part(abdomen, "abdomen_mane",
                PartPose.m_171423_(0F, -5F, -1.3F, -0.925F, 0F, 0F),
                box(38, 24, -1F, -2.5F, 0F, 2F, 5F, 0F, 0F, false, 0.25F),
                box(38, 24, -2.4F, -1.7F, -0.05F, 2F, 5F, 0F, 0F, false, 0.25F),
                box(38, 24, 0.4F, -1.9F, 0.05F, 2F, 5F, 0F, 0F, true, 0.25F));

        part(torso, "left_dorsal_mane",
                PartPose.m_171423_(4.5F, -9F, -1.2F, -1.1868F, 0.1745F, 0.6109F),
                box(48, 24, -2.5F, -4F, -1F, 5F, 6F, 0F, 0F, false, 0.25F),
                box(48, 24, -2.5F, -3.8F, 1.2F, 5F, 6F, 0F, 0F, false, 0.25F),
                box(48, 24, -2.5F, -2.5F, 3.4F, 5F, 6F, 0F, 0F, false, 0.25F),
                box(42, 21, 0F, -4F, -1F, 0F, 6F, 3F, 0F, false, 0.25F));
        part(torso, "left_shoulder_ruff",
                PartPose.m_171423_(7.5F, -6.8F, -1.7F, -1.1519F, 0F, 0.5236F),
                box(48, 24, -2.5F, -3.1F, -1.1F, 5F, 6F, 0F, 0F, false, 0.25F),
                box(48, 24, -2.5F, -3.2F, 0.9F, 5F, 6F, 0F, 0F, false, 0.25F),
                box(48, 24, -2.5F, -2.4F, 2.8F, 5F, 6F, 0F, 0F, false, 0.25F),
                box(42, 21, 0F, -3.1F, -1F, 0F, 6F, 3F, 0F, false, 0.25F));
        part(torso, "left_mane_mantle",
                PartPose.m_171423_(7.8F, -6.8F, -5.7F, 0.1396F, -0.2618F, -0.2793F),
                box(0, 24, -1.5F, -0.7F, -0.1F, 3F, 6F, 0F, 0F, false, 0.25F),
                box(0, 24, -1.5F, 2.5F, 1.2F, 3F, 6F, 0F, 0F, false, 0.25F),
                box(10, 21, 1.3F, -0.5F, -1.5F, 0F, 6F, 3F, 0F, false, 0.25F),
                box(10, 21, 1.2F, 2.5F, 0F, 0F, 6F, 3F, 0F, false, 0.25F));
        part(torso, "right_dorsal_mane",
                PartPose.m_171423_(-4.5F, -9F, -1.2F, -1.1868F, -0.1745F, -0.6109F),
                box(48, 24, -2.5F, -4F, -1F, 5F, 6F, 0F, 0F, true, 0.25F),
                box(48, 24, -2.5F, -3.8F, 1.2F, 5F, 6F, 0F, 0F, true, 0.25F),
                box(48, 24, -2.5F, -2.5F, 3.4F, 5F, 6F, 0F, 0F, true, 0.25F),
                box(42, 21, 0F, -4F, -1F, 0F, 6F, 3F, 0F, true, 0.25F));
        part(torso, "right_shoulder_ruff",
                PartPose.m_171423_(-7.5F, -6.8F, -1.7F, -1.1519F, 0F, -0.5236F),
                box(48, 24, -2.5F, -3.1F, -1.1F, 5F, 6F, 0F, 0F, true, 0.25F),
                box(48, 24, -2.5F, -3.2F, 0.9F, 5F, 6F, 0F, 0F, true, 0.25F),
                box(48, 24, -2.5F, -2.4F, 2.8F, 5F, 6F, 0F, 0F, true, 0.25F),
                box(42, 21, 0F, -3.1F, -1F, 0F, 6F, 3F, 0F, true, 0.25F));
        part(torso, "right_mane_mantle",
                PartPose.m_171423_(-7.8F, -6.8F, -5.7F, 0.1396F, 0.2618F, 0.2793F),
                box(0, 24, -1.5F, -0.7F, -0.1F, 3F, 6F, 0F, 0F, true, 0.25F),
                box(0, 24, -1.5F, 2.5F, 1.2F, 3F, 6F, 0F, 0F, true, 0.25F),
                box(10, 21, -1.3F, -0.5F, -1.5F, 0F, 6F, 3F, 0F, true, 0.25F),
                box(10, 21, -1.2F, 2.5F, 0F, 0F, 6F, 3F, 0F, true, 0.25F));

        // The neck's two cuboids reuse the texture offsets 64,18 and 38,0 already used by torso
        // cuboids, so they sample the same texture regions.
        PartDefinition neck = part(torso, "neck",
                PartPose.m_171423_(0F, -6F, -4.4F, -0.3142F, 0F, 0F),
                box(64, 18, -3.1F, -2.5F, -5.6F, 6.2F, 5.4F, 7F, 0.06F, false, 1F),
                box(38, 0, -3.45F, -2.6F, -2.8F, 6.9F, 5.6F, 4.8F, 0.02F, false, 1F));
        part(neck, "nape_mane",
                PartPose.m_171423_(0F, -3.4F, -2.8F, -0.8727F, 0F, 0F),
                box(48, 24, -2.5F, -3.8F, 0F, 5F, 6F, 0F, 0F, false, 0.25F),
                box(48, 24, -4.7F, -2.9F, -0.1F, 5F, 6F, 0F, 0F, false, 0.25F),
                box(48, 24, -0.3F, -3.1F, 0.1F, 5F, 6F, 0F, 0F, true, 0.25F),
                box(42, 21, 0F, -3.5F, -1.5F, 0F, 6F, 3F, 0F, false, 0.25F));
        part(neck, "throat_ruff",
                PartPose.m_171423_(0F, 1.7F, -2.7F, 0.4887F, 0F, 0F),
                box(0, 24, -2.6F, -2F, -0.03F, 3F, 6F, 0F, 0F, false, 0.25F),
                box(0, 24, -0.4F, -1.8F, 0.03F, 3F, 6F, 0F, 0F, true, 0.25F),
                box(10, 21, 0F, -2F, -1.5F, 0F, 6F, 3F, 0F, false, 0.25F));
        part(neck, "left_neck_ruff",
                PartPose.m_171423_(2.8F, -0.2F, -1.8F, 0.5236F, -0.2094F, -0.5236F),
                box(0, 24, -1.5F, -2.1F, 0F, 3F, 6F, 0F, 0F, false, 0.25F),
                box(10, 21, 0F, -2.1F, -1.5F, 0F, 6F, 3F, 0F, false, 0.25F));
        part(neck, "right_neck_ruff",
                PartPose.m_171423_(-2.8F, -0.2F, -1.8F, 0.5236F, 0.2094F, 0.5236F),
                box(0, 24, -1.5F, -2.1F, 0F, 3F, 6F, 0F, 0F, true, 0.25F),
                box(10, 21, 0F, -2.1F, -1.5F, 0F, 6F, 3F, 0F, true, 0.25F));

        // Muzzle, nose, brows, eyes, ears, ruffs and jaw are all descendants of head, so head
        // offsets in animate carry every one of them, and jaw and ear offsets add on top.
        PartDefinition head = part(neck, "head",
                PartPose.m_171423_(0F, 0.3F, -5.3F, -0.2094F, 0F, 0F),
                box(92, 18, -3F, -2.4F, -3.5F, 6F, 4.2F, 5.6F, 0.04F, false, 1F),
                box(92, 18, -2.65F, -2.7F, -3.3F, 5.3F, 1.9F, 4.8F, 0.01F, false, 1F));

        part(head, "left_brow",
                PartPose.m_171423_(1.47F, -1.35F, -3.61F, -0.0873F, -0.1396F, -0.4189F),
                box(5, 30, -1.375F, -0.625F, 0F, 2.75F, 1.25F, 0F, 0F, false, 0.25F));
        part(head, "left_eye",
                PartPose.m_171423_(1.46F, -0.64F, -3.64F, 0F, -0.0873F, -0.3142F),
                box(0, 30, -1.25F, -0.5F, 0F, 2.5F, 1F, 0F, 0F, false, 0.25F));
        part(head, "right_brow",
                PartPose.m_171423_(-1.47F, -1.35F, -3.61F, -0.0873F, 0.1396F, 0.4189F),
                box(5, 30, -1.375F, -0.625F, 0F, 2.75F, 1.25F, 0F, 0F, true, 0.25F));
        part(head, "right_eye",
                PartPose.m_171423_(-1.46F, -0.64F, -3.64F, 0F, 0.0873F, 0.3142F),
                box(0, 30, -1.25F, -0.5F, 0F, 2.5F, 1F, 0F, 0F, true, 0.25F));

        // muzzle has an all-zero pose and sits at the head's pivot. The upper teeth under it stay
        // with the head, while the lower teeth, as children of jaw, follow jawSnap.
        PartDefinition muzzle = part(head, "muzzle",
                PartPose.m_171423_(0F, 0F, 0F, 0F, 0F, 0F),
                box(92, 34, -1.85F, -0.2F, -9.2F, 3.7F, 1.85F, 6.6F, 0.02F, false, 1F),
                box(92, 34, -2.5F, -0.05F, -4.6F, 5F, 2.3F, 2.8F, -0.03F, false, 1F));
        part(muzzle, "nose",
                PartPose.m_171423_(0F, 0.15F, -9F, 0F, 0F, 0F),
                box(96, 84, -1.4F, -0.05F, -1.3F, 2.8F, 1.4F, 1.5F, 0.02F, false, 1F),
                box(96, 84, -1F, -0.3F, -0.5F, 2F, 0.9F, 1F, 0.01F, false, 1F));

        // Bare pivot grouping the upper teeth; the inner pair sits at x ±0.47 and the outer pair
        // at ±1.52, with sixth pose values of ∓0.0349 and ∓0.0873.
        PartDefinition upperFangs = part(muzzle, "upper_fangs", PartPose.m_171423_(0F, 1.5F, -3.6F, 0F, 0F, 0F));
        part(upperFangs, "upper_fang_outer_left",
                PartPose.m_171423_(1.52F, 0F, -4.6F, 0F, 0F, -0.0873F),
                box(8, 13, -0.5F, 0F, 0F, 1F, 2.5F, 0F, 0F, false, 0.125F));
        part(upperFangs, "upper_tooth_inner_left",
                PartPose.m_171423_(0.47F, 0F, -5.7F, 0F, 0F, -0.0349F),
                box(22, 30, -0.5F, 0F, 0F, 1F, 1.5F, 0F, 0F, false, 0.25F));
        part(upperFangs, "upper_tooth_inner_right",
                PartPose.m_171423_(-0.47F, 0F, -5.7F, 0F, 0F, 0.0349F),
                box(22, 30, -0.5F, 0F, 0F, 1F, 1.5F, 0F, 0F, true, 0.25F));
        part(upperFangs, "upper_fang_outer_right",
                PartPose.m_171423_(-1.52F, 0F, -4.6F, 0F, 0F, 0.0873F),
                box(8, 13, -0.5F, 0F, 0F, 1F, 2.5F, 0F, 0F, true, 0.125F));
        part(upperFangs, "left_upper_side_fang",
                PartPose.m_171423_(1.85F, 0F, -2.4F, 0F, 1.5708F, -0.0873F),
                box(8, 13, -0.5F, 0F, 0F, 1F, 2.5F, 0F, 0F, false, 0.125F));
        part(upperFangs, "right_upper_side_fang",
                PartPose.m_171423_(-1.85F, 0F, -2.4F, 0F, 1.5708F, 0.0873F),
                box(8, 13, -0.5F, 0F, 0F, 1F, 2.5F, 0F, 0F, false, 0.125F));

        // jaw is a child of head that animate rotates with jawSnap and breath; mouth_glow,
        // lower_fangs and chin_ruff follow it.
        PartDefinition jaw = part(head, "jaw",
                PartPose.m_171423_(0F, 1.55F, -2.5F, 0.2443F, 0F, 0F),
                box(92, 45, -1.85F, 0.15F, -6.9F, 3.7F, 1.45F, 7.1F, -0.01F, false, 1F),
                box(92, 45, -1.55F, 0.95F, -6.4F, 3.1F, 1.05F, 4.8F, -0.04F, false, 1F));
        part(jaw, "mouth_glow",
                PartPose.m_171423_(0F, 0F, 0F, 0F, 0F, 0F),
                box(76, 84, -1.5F, -0.23F, -6.3F, 3F, 0.65F, 5.7F, -0.02F, false, 1F));
        PartDefinition lowerFangs = part(jaw, "lower_fangs", PartPose.m_171423_(0F, 0F, 0F, 0F, 0F, 0F));
        // The lower teeth's last pose values cluster around π: ±0.0698 from it for the outer pair
        // and ±0.0175 for the inner pair.
        part(lowerFangs, "lower_fang_left",
                PartPose.m_171423_(1.45F, 0.6F, -6.65F, 0F, 0F, 3.0718F),
                box(22, 30, -0.5F, 0F, 0F, 1F, 1.5F, 0F, 0F, false, 0.25F));
        part(lowerFangs, "lower_tooth_left",
                PartPose.m_171423_(0.43F, 0.6F, -6.65F, 0F, 0F, 3.1241F),
                box(22, 30, -0.5F, 0F, 0F, 1F, 1.5F, 0F, 0F, false, 0.25F));
        part(lowerFangs, "lower_tooth_right",
                PartPose.m_171423_(-0.43F, 0.6F, -6.65F, 0F, 0F, 3.159F),
                box(22, 30, -0.5F, 0F, 0F, 1F, 1.5F, 0F, 0F, true, 0.25F));
        part(lowerFangs, "lower_fang_right",
                PartPose.m_171423_(-1.45F, 0.6F, -6.65F, 0F, 0F, 3.2114F),
                box(22, 30, -0.5F, 0F, 0F, 1F, 1.5F, 0F, 0F, true, 0.25F));
        part(jaw, "chin_ruff",
                PartPose.m_171423_(0F, 1.3F, -1.1F, 0.4538F, 0F, 0F),
                box(6, 24, -1F, -2.4F, 0F, 2F, 5F, 0F, 0F, false, 0.25F));

        // Each ear is a solid box plus one flat card. Ears are fetched by the constructor, so
        // animate can tilt them independently of the head.
        part(head, "left_ear",
                PartPose.m_171423_(2.2F, -1.95F, 0.5F, -0.9425F, 0.1396F, -0.1745F),
                box(92, 18, -0.7F, -2F, -0.8F, 1.4F, 2.8F, 1.6F, 0F, false, 1F),
                box(38, 24, -1F, -4F, 0F, 2F, 5F, 0F, 0F, false, 0.25F));
        part(head, "left_cheek_ruff",
                PartPose.m_171423_(2.5F, 0.1F, 0.3F, 0.6981F, -0.2094F, -0.4189F),
                box(0, 24, -1.5F, -2.5F, 0F, 3F, 6F, 0F, 0F, false, 0.25F),
                box(0, 24, -1.5F, -2.1F, 1.6F, 3F, 6F, 0F, 0F, false, 0.25F),
                box(10, 21, 0F, -2.4F, -1.5F, 0F, 6F, 3F, 0F, false, 0.25F));
        part(head, "right_ear",
                PartPose.m_171423_(-2.2F, -1.95F, 0.5F, -0.9425F, -0.1396F, 0.1745F),
                box(92, 18, -0.7F, -2F, -0.8F, 1.4F, 2.8F, 1.6F, 0F, false, 1F),
                box(38, 24, -1F, -4F, 0F, 2F, 5F, 0F, 0F, true, 0.25F));
        part(head, "right_cheek_ruff",
                PartPose.m_171423_(-2.5F, 0.1F, 0.3F, 0.6981F, 0.2094F, 0.4189F),
                box(0, 24, -1.5F, -2.5F, 0F, 3F, 6F, 0F, 0F, true, 0.25F),
                box(0, 24, -1.5F, -2.1F, 1.6F, 3F, 6F, 0F, 0F, true, 0.25F),
                box(10, 21, 0F, -2.4F, -1.5F, 0F, 6F, 3F, 0F, true, 0.25F));
        part(head, "crown_ruff",
                PartPose.m_171423_(0F, -2.15F, 0.4F, -0.6981F, 0F, 0F),
                box(32, 24, -1.5F, -3.2F, 0F, 3F, 6F, 0F, 0F, false, 0.25F),
                box(38, 24, -2.4F, -2.5F, -0.05F, 2F, 5F, 0F, 0F, false, 0.25F),
                box(38, 24, 0.4F, -2.7F, 0.05F, 2F, 5F, 0F, 0F, true, 0.25F),
                box(42, 21, 0F, -3F, -1.5F, 0F, 6F, 3F, 0F, false, 0.25F));

        // Arm chain: torso, arm, forearm, front paw, then digits and their claws. The constructor
        // fetches down to the paw, so the digits and claws only follow the paw's motion.
        PartDefinition leftArm = part(torso, "left_arm",
                PartPose.m_171423_(6.25F, -4.1F, -1.75F, -0.384F, 0F, 0F),
                box(0, 39, -3F, -1.5F, -3.3F, 6F, 9.8F, 6.6F, 0.04F, false, 1F),
                box(38, 0, -3.4F, -1.9F, -3.6F, 6.8F, 4.8F, 7.2F, 0.03F, false, 1F));
        // Three stacked, tapering cuboids: widths 4.1, 3.35 and 2.6, which shrink by 0.75 each
        // step, starting at y -0.65, 4.7 and 9.5.
        PartDefinition leftForearm = part(leftArm, "left_forearm",
                PartPose.m_171423_(0F, 8.8F, 0F, -0.384F, 0F, 0F),
                box(20, 39, -2.05F, -0.65F, -2.2F, 4.1F, 6.5F, 4.4F, 0F, false, 1F),
                box(20, 39, -1.675F, 4.7F, -1.825F, 3.35F, 5.8F, 3.65F, 0F, false, 1F),
                box(20, 39, -1.3F, 9.5F, -1.45F, 2.6F, 2.8F, 2.9F, 0F, false, 1F));
        part(leftForearm, "left_elbow_ruff",
                PartPose.m_171423_(0F, 0.2F, 1.8F, 0.6109F, 0F, 0F),
                box(6, 24, -1F, -2.2F, 0F, 2F, 5F, 0F, 0F, false, 0.25F));
        PartDefinition leftFrontPaw = part(leftForearm, "left_front_paw",
                PartPose.m_171423_(0F, 11.4F, 0F, 0.2443F, 0F, 0F),
                box(38, 39, -3.05F, -0.2F, -3.9F, 6.1F, 1.8F, 5F, -0.02F, false, 1F));
        // The four digits fan out at x ±0.78 and ±2.3 with fifth pose values ∓0.1222 and ∓0.3665.
        // The outer digits are shorter (depth 3.65 against 3.95), and their claws sit 0.3 closer
        // (z -2.9 against -3.2) to match.
        PartDefinition leftFrontDigit1 = part(leftFrontPaw, "left_front_digit_1",
                PartPose.m_171423_(-2.3F, 0.65F, -3.25F, -0.0873F, 0.3665F, 0F),
                box(38, 39, -0.56F, -0.3F, -3.15F, 1.12F, 1.3F, 3.65F, -0.03F, false, 1F));
        // Every claw is a small solid box (texture scale 1) plus a zero-width card (scale 0.25).
        // The thumb claw uses a smaller 1.5-by-3 card at scale 0.1875.
        part(leftFrontDigit1, "left_front_digit_1_claw",
                PartPose.m_171423_(0F, 0.3F, -2.9F, 0.0698F, 0F, 0F),
                box(96, 98, -0.3F, -0.18F, -0.9F, 0.6F, 0.65F, 1.3F, -0.02F, false, 1F),
                box(16, 20, 0F, -0.35F, -4F, 0F, 2F, 4F, 0F, false, 0.25F));
        PartDefinition leftFrontDigit2 = part(leftFrontPaw, "left_front_digit_2",
                PartPose.m_171423_(-0.78F, 0.65F, -3.25F, -0.0873F, 0.1222F, 0F),
                box(38, 39, -0.56F, -0.3F, -3.45F, 1.12F, 1.3F, 3.95F, -0.03F, false, 1F));
        part(leftFrontDigit2, "left_front_digit_2_claw",
                PartPose.m_171423_(0F, 0.3F, -3.2F, 0.0698F, 0F, 0F),
                box(96, 98, -0.3F, -0.18F, -0.9F, 0.6F, 0.65F, 1.3F, -0.02F, false, 1F),
                box(16, 20, 0F, -0.35F, -4F, 0F, 2F, 4F, 0F, false, 0.25F));
        PartDefinition leftFrontDigit3 = part(leftFrontPaw, "left_front_digit_3",
                PartPose.m_171423_(0.78F, 0.65F, -3.25F, -0.0873F, -0.1222F, 0F),
                box(38, 39, -0.56F, -0.3F, -3.45F, 1.12F, 1.3F, 3.95F, -0.03F, false, 1F));
        part(leftFrontDigit3, "left_front_digit_3_claw",
                PartPose.m_171423_(0F, 0.3F, -3.2F, 0.0698F, 0F, 0F),
                box(96, 98, -0.3F, -0.18F, -0.9F, 0.6F, 0.65F, 1.3F, -0.02F, false, 1F),
                box(16, 20, 0F, -0.35F, -4F, 0F, 2F, 4F, 0F, false, 0.25F));
        PartDefinition leftFrontDigit4 = part(leftFrontPaw, "left_front_digit_4",
                PartPose.m_171423_(2.3F, 0.65F, -3.25F, -0.0873F, -0.3665F, 0F),
                box(38, 39, -0.56F, -0.3F, -3.15F, 1.12F, 1.3F, 3.65F, -0.03F, false, 1F));
        part(leftFrontDigit4, "left_front_digit_4_claw",
                PartPose.m_171423_(0F, 0.3F, -2.9F, 0.0698F, 0F, 0F),
                box(96, 98, -0.3F, -0.18F, -0.9F, 0.6F, 0.65F, 1.3F, -0.02F, false, 1F),
                box(16, 20, 0F, -0.35F, -4F, 0F, 2F, 4F, 0F, false, 0.25F));
        PartDefinition leftThumb = part(leftFrontPaw, "left_thumb",
                PartPose.m_171423_(-2.6F, -0.1F, -0.6F, -0.2443F, 0.6109F, 0F),
                box(38, 39, -0.65F, -0.35F, -2.2F, 1.3F, 1.4F, 2.6F, -0.02F, false, 1F));
        part(leftThumb, "left_thumb_claw",
                PartPose.m_171423_(0F, 0.3F, -1.9F, 0.0698F, 0F, 0F),
                box(96, 98, -0.3F, -0.18F, -0.9F, 0.6F, 0.65F, 1.3F, -0.02F, false, 1F),
                box(12, 15, 0F, -0.26F, -3F, 0F, 1.5F, 3F, 0F, false, 0.1875F));

        // Hind leg chain: thigh, shin, hock, then paw, digits and claws. animate moves thigh, shin
        // and paw but not the hock, which only passes its parents' motion down to the paw.
        PartDefinition leftThigh = part(pelvis, "left_thigh",
                PartPose.m_171423_(3F, -1.2F, 0.2F, -0.6283F, 0F, 0F),
                box(64, 39, -2.75F, -0.8F, -3.2F, 5.5F, 8.8F, 6.4F, 0.04F, false, 1F),
                box(34, 20, -3.05F, -1.2F, -3.5F, 6.1F, 4.7F, 7F, 0.02F, false, 1F));
        PartDefinition leftShin = part(leftThigh, "left_shin",
                PartPose.m_171423_(0F, 8.3F, 0F, 1.117F, 0F, 0F),
                box(85, 39, -1.9F, -0.65F, -2F, 3.8F, 7F, 4F, 0F, false, 1F),
                box(85, 39, -2.1F, -0.3F, -2.25F, 4.2F, 3.8F, 4.5F, -0.04F, false, 1F));
        PartDefinition leftHock = part(leftShin, "left_hock",
                PartPose.m_171423_(0F, 6.3F, 0F, -0.7679F, 0F, 0F),
                box(85, 39, -1.4F, -0.7F, -1.5F, 2.8F, 5.013F, 3F, 0F, false, 1F));
        PartDefinition leftHindPaw = part(leftHock, "left_hind_paw",
                PartPose.m_171423_(0F, 3.913F, 0F, 0.1396F, 0F, 0F),
                box(102, 39, -2.5F, -0.15F, -3.6F, 5F, 1.8F, 4.6F, -0.02F, false, 1F));
        // The hind digits are all the same length (depth 2.85, claw at z -2.1) and fan out at x
        // ±0.65 and ±1.9 with fifth pose values ∓0.096 and ∓0.288.
        PartDefinition leftHindDigit1 = part(leftHindPaw, "left_hind_digit_1",
                PartPose.m_171423_(-1.9F, 0.65F, -2.95F, 0F, 0.288F, 0F),
                box(102, 39, -0.56F, -0.3F, -2.35F, 1.12F, 1.3F, 2.85F, -0.03F, false, 1F));
        part(leftHindDigit1, "left_hind_digit_1_claw",
                PartPose.m_171423_(0F, 0.3F, -2.1F, 0.0698F, 0F, 0F),
                box(96, 98, -0.3F, -0.18F, -0.9F, 0.6F, 0.65F, 1.3F, -0.02F, false, 1F),
                box(16, 20, 0F, -0.35F, -4F, 0F, 2F, 4F, 0F, false, 0.25F));
        PartDefinition leftHindDigit2 = part(leftHindPaw, "left_hind_digit_2",
                PartPose.m_171423_(-0.65F, 0.65F, -2.95F, 0F, 0.096F, 0F),
                box(102, 39, -0.56F, -0.3F, -2.35F, 1.12F, 1.3F, 2.85F, -0.03F, false, 1F));
        part(leftHindDigit2, "left_hind_digit_2_claw",
                PartPose.m_171423_(0F, 0.3F, -2.1F, 0.0698F, 0F, 0F),
                box(96, 98, -0.3F, -0.18F, -0.9F, 0.6F, 0.65F, 1.3F, -0.02F, false, 1F),
                box(16, 20, 0F, -0.35F, -4F, 0F, 2F, 4F, 0F, false, 0.25F));
        PartDefinition leftHindDigit3 = part(leftHindPaw, "left_hind_digit_3",
                PartPose.m_171423_(0.65F, 0.65F, -2.95F, 0F, -0.096F, 0F),
                box(102, 39, -0.56F, -0.3F, -2.35F, 1.12F, 1.3F, 2.85F, -0.03F, false, 1F));
        part(leftHindDigit3, "left_hind_digit_3_claw",
                PartPose.m_171423_(0F, 0.3F, -2.1F, 0.0698F, 0F, 0F),
                box(96, 98, -0.3F, -0.18F, -0.9F, 0.6F, 0.65F, 1.3F, -0.02F, false, 1F),
                box(16, 20, 0F, -0.35F, -4F, 0F, 2F, 4F, 0F, false, 0.25F));
        PartDefinition leftHindDigit4 = part(leftHindPaw, "left_hind_digit_4",
                PartPose.m_171423_(1.9F, 0.65F, -2.95F, 0F, -0.288F, 0F),
                box(102, 39, -0.56F, -0.3F, -2.35F, 1.12F, 1.3F, 2.85F, -0.03F, false, 1F));
        part(leftHindDigit4, "left_hind_digit_4_claw",
                PartPose.m_171423_(0F, 0.3F, -2.1F, 0.0698F, 0F, 0F),
                box(96, 98, -0.3F, -0.18F, -0.9F, 0.6F, 0.65F, 1.3F, -0.02F, false, 1F),
                box(16, 20, 0F, -0.35F, -4F, 0F, 2F, 4F, 0F, false, 0.25F));

        // The ribs hang from abdomen, with lengths 4.6, 4.8 and 4.3. Their last pose value grows
        // in steps of about 0.087: -0.3142, -0.4014, -0.4887.
        part(abdomen, "left_rib_1",
                PartPose.m_171423_(3.35F, -2.5F, -2.1F, 0.1222F, -0.1047F, -0.3142F),
                box(96, 98, -0.45F, -0.2F, -0.45F, 0.9F, 4.6F, 0.9F, -0.03F, false, 1F));
        part(abdomen, "left_rib_2",
                PartPose.m_171423_(3.35F, -2.3F, -0.25F, 0.1222F, -0.1047F, -0.4014F),
                box(96, 98, -0.45F, -0.2F, -0.45F, 0.9F, 4.8F, 0.9F, -0.03F, false, 1F));
        part(abdomen, "left_rib_3",
                PartPose.m_171423_(3.35F, -2F, 1.6F, 0.1222F, -0.1047F, -0.4887F),
                box(96, 98, -0.45F, -0.2F, -0.45F, 0.9F, 4.3F, 0.9F, -0.03F, false, 1F));

        // Mirror copy of the left arm at x -6.25, with mirror set on every cuboid down to its
        // claws; animate drives it with counterSwing instead of swing.
        PartDefinition rightArm = part(torso, "right_arm",
                PartPose.m_171423_(-6.25F, -4.1F, -1.75F, -0.384F, 0F, 0F),
                box(0, 39, -3F, -1.5F, -3.3F, 6F, 9.8F, 6.6F, 0.04F, true, 1F),
                box(38, 0, -3.4F, -1.9F, -3.6F, 6.8F, 4.8F, 7.2F, 0.03F, true, 1F));
        PartDefinition rightForearm = part(rightArm, "right_forearm",
                PartPose.m_171423_(0F, 8.8F, 0F, -0.384F, 0F, 0F),
                box(20, 39, -2.05F, -0.65F, -2.2F, 4.1F, 6.5F, 4.4F, 0F, true, 1F),
                box(20, 39, -1.675F, 4.7F, -1.825F, 3.35F, 5.8F, 3.65F, 0F, true, 1F),
                box(20, 39, -1.3F, 9.5F, -1.45F, 2.6F, 2.8F, 2.9F, 0F, true, 1F));
        part(rightForearm, "right_elbow_ruff",
                PartPose.m_171423_(0F, 0.2F, 1.8F, 0.6109F, 0F, 0F),
                box(6, 24, -1F, -2.2F, 0F, 2F, 5F, 0F, 0F, true, 0.25F));
        PartDefinition rightFrontPaw = part(rightForearm, "right_front_paw",
                PartPose.m_171423_(0F, 11.4F, 0F, 0.2443F, 0F, 0F),
                box(38, 39, -3.05F, -0.2F, -3.9F, 6.1F, 1.8F, 5F, -0.02F, true, 1F));
        // The four-digit fan is already symmetric about the paw's centre, so the right paw reuses
        // the left digit poses as written. Only the thumb, which sits to one side, has its x and
        // fifth value negated.
        PartDefinition rightFrontDigit1 = part(rightFrontPaw, "right_front_digit_1",
                PartPose.m_171423_(-2.3F, 0.65F, -3.25F, -0.0873F, 0.3665F, 0F),
                box(38, 39, -0.56F, -0.3F, -3.15F, 1.12F, 1.3F, 3.65F, -0.03F, true, 1F));
        part(rightFrontDigit1, "right_front_digit_1_claw",
                PartPose.m_171423_(0F, 0.3F, -2.9F, 0.0698F, 0F, 0F),
                box(96, 98, -0.3F, -0.18F, -0.9F, 0.6F, 0.65F, 1.3F, -0.02F, true, 1F),
                box(16, 20, 0F, -0.35F, -4F, 0F, 2F, 4F, 0F, true, 0.25F));
        PartDefinition rightFrontDigit2 = part(rightFrontPaw, "right_front_digit_2",
                PartPose.m_171423_(-0.78F, 0.65F, -3.25F, -0.0873F, 0.1222F, 0F),
                box(38, 39, -0.56F, -0.3F, -3.45F, 1.12F, 1.3F, 3.95F, -0.03F, true, 1F));
        part(rightFrontDigit2, "right_front_digit_2_claw",
                PartPose.m_171423_(0F, 0.3F, -3.2F, 0.0698F, 0F, 0F),
                box(96, 98, -0.3F, -0.18F, -0.9F, 0.6F, 0.65F, 1.3F, -0.02F, true, 1F),
                box(16, 20, 0F, -0.35F, -4F, 0F, 2F, 4F, 0F, true, 0.25F));
        PartDefinition rightFrontDigit3 = part(rightFrontPaw, "right_front_digit_3",
                PartPose.m_171423_(0.78F, 0.65F, -3.25F, -0.0873F, -0.1222F, 0F),
                box(38, 39, -0.56F, -0.3F, -3.45F, 1.12F, 1.3F, 3.95F, -0.03F, true, 1F));
        part(rightFrontDigit3, "right_front_digit_3_claw",
                PartPose.m_171423_(0F, 0.3F, -3.2F, 0.0698F, 0F, 0F),
                box(96, 98, -0.3F, -0.18F, -0.9F, 0.6F, 0.65F, 1.3F, -0.02F, true, 1F),
                box(16, 20, 0F, -0.35F, -4F, 0F, 2F, 4F, 0F, true, 0.25F));
        PartDefinition rightFrontDigit4 = part(rightFrontPaw, "right_front_digit_4",
                PartPose.m_171423_(2.3F, 0.65F, -3.25F, -0.0873F, -0.3665F, 0F),
                box(38, 39, -0.56F, -0.3F, -3.15F, 1.12F, 1.3F, 3.65F, -0.03F, true, 1F));
        part(rightFrontDigit4, "right_front_digit_4_claw",
                PartPose.m_171423_(0F, 0.3F, -2.9F, 0.0698F, 0F, 0F),
                box(96, 98, -0.3F, -0.18F, -0.9F, 0.6F, 0.65F, 1.3F, -0.02F, true, 1F),
                box(16, 20, 0F, -0.35F, -4F, 0F, 2F, 4F, 0F, true, 0.25F));
        PartDefinition rightThumb = part(rightFrontPaw, "right_thumb",
                PartPose.m_171423_(2.6F, -0.1F, -0.6F, -0.2443F, -0.6109F, 0F),
                box(38, 39, -0.65F, -0.35F, -2.2F, 1.3F, 1.4F, 2.6F, -0.02F, true, 1F));
        part(rightThumb, "right_thumb_claw",
                PartPose.m_171423_(0F, 0.3F, -1.9F, 0.0698F, 0F, 0F),
                box(96, 98, -0.3F, -0.18F, -0.9F, 0.6F, 0.65F, 1.3F, -0.02F, true, 1F),
                box(12, 15, 0F, -0.26F, -3F, 0F, 1.5F, 3F, 0F, true, 0.1875F));

        // Right hind leg: the same geometry as the left, at x -3 with mirror set on every cuboid.
        PartDefinition rightThigh = part(pelvis, "right_thigh",
                PartPose.m_171423_(-3F, -1.2F, 0.2F, -0.6283F, 0F, 0F),
                box(64, 39, -2.75F, -0.8F, -3.2F, 5.5F, 8.8F, 6.4F, 0.04F, true, 1F),
                box(34, 20, -3.05F, -1.2F, -3.5F, 6.1F, 4.7F, 7F, 0.02F, true, 1F));
        PartDefinition rightShin = part(rightThigh, "right_shin",
                PartPose.m_171423_(0F, 8.3F, 0F, 1.117F, 0F, 0F),
                box(85, 39, -1.9F, -0.65F, -2F, 3.8F, 7F, 4F, 0F, true, 1F),
                box(85, 39, -2.1F, -0.3F, -2.25F, 4.2F, 3.8F, 4.5F, -0.04F, true, 1F));
        PartDefinition rightHock = part(rightShin, "right_hock",
                PartPose.m_171423_(0F, 6.3F, 0F, -0.7679F, 0F, 0F),
                box(85, 39, -1.4F, -0.7F, -1.5F, 2.8F, 5.013F, 3F, 0F, true, 1F));
        PartDefinition rightHindPaw = part(rightHock, "right_hind_paw",
                PartPose.m_171423_(0F, 3.913F, 0F, 0.1396F, 0F, 0F),
                box(102, 39, -2.5F, -0.15F, -3.6F, 5F, 1.8F, 4.6F, -0.02F, true, 1F));
        PartDefinition rightHindDigit1 = part(rightHindPaw, "right_hind_digit_1",
                PartPose.m_171423_(-1.9F, 0.65F, -2.95F, 0F, 0.288F, 0F),
                box(102, 39, -0.56F, -0.3F, -2.35F, 1.12F, 1.3F, 2.85F, -0.03F, true, 1F));
        part(rightHindDigit1, "right_hind_digit_1_claw",
                PartPose.m_171423_(0F, 0.3F, -2.1F, 0.0698F, 0F, 0F),
                box(96, 98, -0.3F, -0.18F, -0.9F, 0.6F, 0.65F, 1.3F, -0.02F, true, 1F),
                box(16, 20, 0F, -0.35F, -4F, 0F, 2F, 4F, 0F, true, 0.25F));
        PartDefinition rightHindDigit2 = part(rightHindPaw, "right_hind_digit_2",
                PartPose.m_171423_(-0.65F, 0.65F, -2.95F, 0F, 0.096F, 0F),
                box(102, 39, -0.56F, -0.3F, -2.35F, 1.12F, 1.3F, 2.85F, -0.03F, true, 1F));
        part(rightHindDigit2, "right_hind_digit_2_claw",
                PartPose.m_171423_(0F, 0.3F, -2.1F, 0.0698F, 0F, 0F),
                box(96, 98, -0.3F, -0.18F, -0.9F, 0.6F, 0.65F, 1.3F, -0.02F, true, 1F),
                box(16, 20, 0F, -0.35F, -4F, 0F, 2F, 4F, 0F, true, 0.25F));
        PartDefinition rightHindDigit3 = part(rightHindPaw, "right_hind_digit_3",
                PartPose.m_171423_(0.65F, 0.65F, -2.95F, 0F, -0.096F, 0F),
                box(102, 39, -0.56F, -0.3F, -2.35F, 1.12F, 1.3F, 2.85F, -0.03F, true, 1F));
        part(rightHindDigit3, "right_hind_digit_3_claw",
                PartPose.m_171423_(0F, 0.3F, -2.1F, 0.0698F, 0F, 0F),
                box(96, 98, -0.3F, -0.18F, -0.9F, 0.6F, 0.65F, 1.3F, -0.02F, true, 1F),
                box(16, 20, 0F, -0.35F, -4F, 0F, 2F, 4F, 0F, true, 0.25F));
        PartDefinition rightHindDigit4 = part(rightHindPaw, "right_hind_digit_4",
                PartPose.m_171423_(1.9F, 0.65F, -2.95F, 0F, -0.288F, 0F),
                box(102, 39, -0.56F, -0.3F, -2.35F, 1.12F, 1.3F, 2.85F, -0.03F, true, 1F));
        part(rightHindDigit4, "right_hind_digit_4_claw",
                PartPose.m_171423_(0F, 0.3F, -2.1F, 0.0698F, 0F, 0F),
                box(96, 98, -0.3F, -0.18F, -0.9F, 0.6F, 0.65F, 1.3F, -0.02F, true, 1F),
                box(16, 20, 0F, -0.35F, -4F, 0F, 2F, 4F, 0F, true, 0.25F));

        part(abdomen, "right_rib_1",
                PartPose.m_171423_(-3.35F, -2.5F, -2.1F, 0.1222F, 0.1047F, 0.3142F),
                box(96, 98, -0.45F, -0.2F, -0.45F, 0.9F, 4.6F, 0.9F, -0.03F, true, 1F));
        part(abdomen, "right_rib_2",
                PartPose.m_171423_(-3.35F, -2.3F, -0.25F, 0.1222F, 0.1047F, 0.4014F),
                box(96, 98, -0.45F, -0.2F, -0.45F, 0.9F, 4.8F, 0.9F, -0.03F, true, 1F));
        part(abdomen, "right_rib_3",
                PartPose.m_171423_(-3.35F, -2F, 1.6F, 0.1222F, 0.1047F, 0.4887F),
                box(96, 98, -0.45F, -0.2F, -0.45F, 0.9F, 4.3F, 0.9F, -0.03F, true, 1F));

        // The solid tail segments narrow from 3.6 to 2.9 to 2.0 wide while their grow values fall
        // from -0.02 to -0.04 to -0.06; flat cards along base, mid and wisp add fringe.
        PartDefinition tailBase = part(pelvis, "tail_base",
                PartPose.m_171423_(0F, -0.5F, 3.4F, 0.5585F, 0F, 0F),
                box(0, 67, -1.8F, -0.6F, -1.8F, 3.6F, 8F, 3.6F, -0.02F, false, 1F),
                box(0, 24, -2.55F, -0.2F, 0F, 3F, 6F, 0F, 0F, false, 0.25F),
                box(0, 24, -0.45F, 0F, 0.04F, 3F, 6F, 0F, 0F, true, 0.25F));
        PartDefinition tailMid = part(tailBase, "tail_mid",
                PartPose.m_171423_(0F, 7F, 0F, -0.2618F, 0F, 0F),
                box(18, 67, -1.45F, -0.5F, -1.45F, 2.9F, 8.3F, 2.9F, -0.04F, false, 1F),
                box(6, 24, -2.2F, 0.3F, 0F, 2F, 5F, 0F, 0F, false, 0.25F),
                box(6, 24, 0.2F, 0.5F, 0.04F, 2F, 5F, 0F, 0F, true, 0.25F));
        PartDefinition tailTip = part(tailMid, "tail_tip",
                PartPose.m_171423_(0F, 7.5F, 0F, 1.3963F, 0F, 0F),
                box(35, 67, -1F, -0.45F, -1F, 2F, 5.1F, 2F, -0.06F, false, 1F));
        // tail_wisp is made only of cards, four of them, and is the last link of the chain that
        // animate sways.
        part(tailTip, "tail_wisp",
                PartPose.m_171423_(0F, 4.5F, 0F, -0.0873F, 0F, 0F),
                box(0, 24, -1.5F, -0.6F, 0F, 3F, 6F, 0F, 0F, false, 0.25F),
                box(6, 24, -2.3F, -0.1F, -0.05F, 2F, 5F, 0F, 0F, false, 0.25F),
                box(6, 24, 0.3F, 0.2F, 0.05F, 2F, 5F, 0F, 0F, true, 0.25F),
                box(10, 21, 0F, -0.4F, -1.5F, 0F, 6F, 3F, 0F, false, 0.25F));

        // Every u offset above is at most 102 and every v at most 98, under the 256 and 128 passed
        // here alongside the mesh.
        return LayerDefinition.m_171565_(mesh, 256, 128);
    }

    /**
     * age feeds every periodic term, and speed scales all gait terms plus part of the tail sway.
     * visibility becomes appearance, lunge, jawSnap and impact act as linear weights, and seed
     * shifts phases. With speed 0, only breath, neck, head, ear and tail motion stay active, along
     * with the linear inputs.
     */
    public void animate(float age, float speed, float visibility, float lunge, float jawSnap, float impact, int seed) {
        // Every adjustment below uses += or -=, so it stacks on whatever values the fields hold
        // when it runs; this m_233569_ pass over the parts from m_171331_ must run before all of
        // them.
        root.m_171331_().forEach(ModelPart::m_233569_);
        // Example: age 10 and seed 2 give 7.4 + 0.74 = 8.14. Two models at the same age with seeds
        // 0 and 1 are 0.37 apart in stride.
        float stride = age * 0.74F + seed * 0.37F;
        float swing = Mth.m_14031_(stride) * speed;
        // Same function as swing, taken at stride plus π; it drives the opposite diagonal leg
        // pair.
        float counterSwing = Mth.m_14031_(stride + 3.1415927F) * speed;
        // Math.max drops negative values before the speed factor, so for speed at or above 0 both
        // lift terms are never negative.
        float lift = Math.max(0F, Mth.m_14089_(stride)) * speed;
        float counterLift = Math.max(0F, Mth.m_14089_(stride + 3.1415927F)) * speed;
        // The absolute value makes the bounce non-negative for non-negative speed; it is
        // subtracted from the trunk below, so it only ever moves those fields one way.
        float gallopBounce = Math.abs(Mth.m_14031_(stride)) * speed;
        // Runs at rate 0.16 against stride's 0.74, and depends on neither speed nor stride.
        float breath = Mth.m_14031_(age * 0.16F + seed * 0.83F);
        // visibility 1 gives appearance 0 (no effect), 0 gives 1, and 0.25 gives 0.75; each weight
        // below multiplies this value.
        float appearance = 1F - Mth.m_14036_(visibility, 0F, 1F);

        // Example: visibility 0.25, speed 0 and impact 1 add 0.75 × 1.35 + 0.25 = 1.2625.
        torso.f_104201_ += appearance * 1.35F - gallopBounce * 0.52F + impact * 0.25F;
        // lunge moves torso by -1.42 per unit and abdomen by -0.45, but pelvis by +0.28, the
        // opposite sign.
        torso.f_104202_ -= lunge * 1.42F;
        torso.f_104203_ += appearance * 0.12F + lunge * 0.22F - impact * 0.12F;
        // Half-rate stride terms: torso and pelvis add while abdomen subtracts, and abdomen swaps
        // the torso amplitudes (0.055 and 0.035).
        torso.f_104204_ += Mth.m_14031_(stride * 0.5F) * 0.035F * speed;
        torso.f_104205_ += Mth.m_14031_(stride * 0.5F) * 0.055F * speed;
        abdomen.f_104201_ += appearance * 0.65F - gallopBounce * 0.31F;
        abdomen.f_104202_ -= lunge * 0.45F;
        abdomen.f_104203_ += lunge * 0.07F;
        abdomen.f_104204_ -= Mth.m_14031_(stride * 0.5F) * 0.055F * speed;
        abdomen.f_104205_ -= Mth.m_14031_(stride * 0.5F) * 0.035F * speed;
        pelvis.f_104201_ += appearance * 0.35F - gallopBounce * 0.24F;
        pelvis.f_104202_ += lunge * 0.28F;
        pelvis.f_104203_ -= lunge * 0.10F;
        pelvis.f_104204_ += Mth.m_14031_(stride * 0.5F) * 0.075F * speed;
        pelvis.f_104205_ += Mth.m_14031_(stride * 0.5F) * 0.045F * speed;

        // The compound -= subtracts the whole expression, so the net change is -lunge × 0.24 +
        // impact × 0.16; lunge 1 and impact 1 give -0.08.
        neck.f_104203_ -= lunge * 0.24F - impact * 0.16F;
        neck.f_104204_ += Mth.m_14031_(age * 0.22F + seed) * 0.045F;
        // head is a child of neck, so these terms land on top of the neck change just applied.
        head.f_104203_ += breath * 0.025F + lunge * 0.34F - impact * 0.24F;
        head.f_104204_ += Mth.m_14031_(age * 0.18F + seed * 1.7F) * 0.055F;
        head.f_104205_ += Mth.m_14031_(age * 0.14F + seed) * 0.022F;
        // jawSnap 1 adds 1.04. breath adds up to 0.025 only in its positive half, since negative
        // breath is cut to zero.
        jaw.f_104203_ += jawSnap * 1.04F + Math.max(0F, breath) * 0.025F;

        // The lunge and appearance terms carry the same sign on both ears, because the right ear
        // subtracts a negated sum; only earFlick and the second-field lunge term are opposite
        // between the two ears.
        float earFlick = Mth.m_14031_(age * 0.27F + seed * 1.31F) * 0.055F;
        leftEar.f_104203_ += earFlick - lunge * 0.24F + appearance * 0.18F;
        rightEar.f_104203_ -= earFlick + lunge * 0.24F - appearance * 0.18F;
        leftEar.f_104205_ += lunge * 0.20F;
        rightEar.f_104205_ -= lunge * 0.20F;

        // The net change is -swing × 0.62 - lunge × 0.38 + appearance × 0.18; swing 0.5 alone
        // gives -0.31. The left front leg and right hind leg both use swing and lift, pairing the
        // legs diagonally.
        leftArm.f_104203_ -= swing * 0.62F + lunge * 0.38F - appearance * 0.18F;
        rightArm.f_104203_ -= counterSwing * 0.62F + lunge * 0.38F - appearance * 0.18F;
        leftArm.f_104205_ += lift * 0.055F;
        rightArm.f_104205_ -= counterLift * 0.055F;
        // Only the positive half of the swing bends the forearm. For example, swing -0.5 with lift
        // 0.8 gives 0 - 0.176 = -0.176.
        leftForearm.f_104203_ += Math.max(0F, swing) * 0.43F - lift * 0.22F - lunge * 0.14F;
        rightForearm.f_104203_ += Math.max(0F, counterSwing) * 0.43F - counterLift * 0.22F - lunge * 0.14F;
        // The net change is -swing × 0.21 - lift × 0.20 + lunge × 0.17.
        leftFrontPaw.f_104203_ -= swing * 0.21F + lift * 0.20F - lunge * 0.17F;
        rightFrontPaw.f_104203_ -= counterSwing * 0.21F + counterLift * 0.20F - lunge * 0.17F;

        // The left thigh takes counterSwing and the right thigh takes swing, the other half of the
        // diagonal pairing used by the front legs.
        leftThigh.f_104203_ += counterSwing * 0.72F + lunge * 0.24F + appearance * 0.12F;
        rightThigh.f_104203_ += swing * 0.72F + lunge * 0.24F + appearance * 0.12F;
        // max(0, -counterSwing) keeps only the negative half of the phase, so the shin bends
        // during the part of the cycle where the forearm on the same phase stays still.
        leftShin.f_104203_ -= Math.max(0F, -counterSwing) * 0.58F + counterLift * 0.20F + lunge * 0.28F;
        rightShin.f_104203_ -= Math.max(0F, -swing) * 0.58F + lift * 0.20F + lunge * 0.28F;
        // Adds the same phase terms that the shin subtracts, with smaller weights (0.38 and 0.16),
        // so the paw offsets part of the shin change.
        leftHindPaw.f_104203_ += Math.max(0F, -counterSwing) * 0.38F + counterLift * 0.16F;
        rightHindPaw.f_104203_ += Math.max(0F, -swing) * 0.38F + lift * 0.16F;

        // The segments down the chain use larger phase offsets (0.75, 1.45, 2.10 on the first
        // field) and larger amplitudes (0.10 up to 0.21, and 0.31 up to 0.46), so the motion lags
        // and grows toward the wisp.
        float tail = age * 0.23F + seed * 0.71F;
        tailBase.f_104203_ += Mth.m_14031_(tail) * 0.10F - lunge * 0.13F;
        // The amplitude grows with speed: 0.24 at speed 0, 0.34 at speed 1 and 0.44 at speed 2.
        tailBase.f_104204_ += Mth.m_14031_(tail * 1.17F) * (0.24F + speed * 0.10F);
        tailMid.f_104203_ += Mth.m_14031_(tail + 0.75F) * 0.13F;
        tailMid.f_104204_ += Mth.m_14031_(tail * 1.09F + 0.80F) * 0.31F;
        tailTip.f_104203_ += Mth.m_14031_(tail + 1.45F) * 0.17F;
        tailTip.f_104204_ += Mth.m_14031_(tail * 1.13F + 1.50F) * 0.38F;
        tailWisp.f_104203_ += Mth.m_14031_(tail + 2.10F) * 0.21F;
        tailWisp.f_104204_ += Mth.m_14031_(tail * 1.21F + 2.0F) * 0.46F;
        tailWisp.f_104205_ += Mth.m_14031_(tail * 0.91F) * 0.11F;
    }

    /**
     * red, green and blue pass through unchanged. alpha goes through m_14036_ with bounds 0 and 1,
     * and the overlay is always the constant OverlayTexture.f_118083_.
     */
    public void render(PoseStack poseStack, VertexConsumer consumer, int packedLight,
            float red, float green, float blue, float alpha) {
        root.m_104306_(poseStack, consumer, packedLight, OverlayTexture.f_118083_,
                red, green, blue, Mth.m_14036_(alpha, 0F, 1F));
    }

    /**
     * Adds every cuboid to one builder in the order given, then registers the builder under parent
     * with name and pose. Parts with no boxes become bare pivots.
     */
    private static PartDefinition part(PartDefinition parent, String name, PartPose pose, Cuboid... boxes) {
        CubeListBuilder builder = CubeListBuilder.m_171558_();
        for (Cuboid cuboid : boxes) {
            // The texture offset is set anew for each cuboid, so no cuboid inherits the previous
            // one's u and v.
            builder.m_171514_(cuboid.u(), cuboid.v());
            // m_171480_ before the cuboid and m_171555_(false) after it bracket only mirrored
            // cuboids; unmirrored cuboids get neither call.
            if (cuboid.mirror()) {
                builder.m_171480_();
            }
            // grow becomes a CubeDeformation, and textureScale is passed for both of the last two
            // arguments.
            builder.m_171496_(cuboid.x(), cuboid.y(), cuboid.z(),
                    cuboid.width(), cuboid.height(), cuboid.depth(), new CubeDeformation(cuboid.grow()),
                    cuboid.textureScale(), cuboid.textureScale());
            if (cuboid.mirror()) {
                builder.m_171555_(false);
            }
        }
        // Returns the new child definition, which createBodyLayer keeps wherever later parts must
        // attach under it.
        return parent.m_171599_(name, builder, pose);
    }

    /**
     * Positional factory: u, v, then x, y, z, then width, height, depth, grow, mirror,
     * textureScale. Swapping two floats silently changes the geometry, and a zero width or depth
     * yields a flat card.
     */
    private static Cuboid box(
            int u,
            int v,
            float x,
            float y,
            float z,
            float width,
            float height,
            float depth,
            float grow,
            boolean mirror,
            float textureScale) {
        return new Cuboid(u, v, x, y, z, width, height, depth, grow, mirror, textureScale);
    }

    /**
     * Immutable carrier for one cuboid, read by part() through its accessors; the component order
     * matches box().
     */
    private record Cuboid(
            int u,
            int v,
            float x,
            float y,
            float z,
            float width,
            float height,
            float depth,
            float grow,
            boolean mirror,
            float textureScale) {
    }
}
