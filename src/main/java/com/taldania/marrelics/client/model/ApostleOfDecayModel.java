/*
 * Defines the geometry of a pendant-on-chains model and exposes its parts. createLayer builds a
 * mesh with a cube-less body group at the root, holding a pendant and four chain groups. The
 * constructor takes the part tree baked from that mesh and keeps references to named parts. Both
 * sides must agree on every name and on the nesting, since the constructor walks body, then
 * pendant, then the pupil, lids and drips by the same strings createLayer uses. The public float
 * tables repeat positions from the mesh, so other code can read them without touching parts.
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
 * The Apostle of Decay model: a body holding the pendant and its chains.
 */
public final class ApostleOfDecayModel {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(new ResourceLocation("marrelics", "apostle_of_decay"), "main");
    /**
     * Both sizes go into the LayerDefinition at the end of createLayer. Every texture offset given
     * below, the largest being 117 across and 95 down, is read against this 128 by 128 sheet.
     */
    public static final int TEXTURE_WIDTH = 128, TEXTURE_HEIGHT = 128;

    /** Pivot of the pupil. */
    public static final float[] EYE = {0.0f, 3.6f, -4.05f};
    /** Positions of the four spike tips. */
    public static final float[][] TIPS = {
        {1.3e-05f, 0.6f, -3.8f}, {3.000023f, 3.800068f, -3.8f},
        {-3.000023f, 3.800068f, -3.8f}, {0.0f, 7.299975f, -3.994239f},
    };
    /** Pivots of the five drips, drip_1 to drip_5. */
    public static final float[][] DRIPS = {
        {2.28f, 5.28f, -4.18f}, {1.05f, 7.36f, -4.18f}, {-1.0f, 6.98f, -4.18f},
        {-1.67f, 6.82f, -4.18f}, {-2.35f, 4.9f, -4.18f},
    };
    /** Drop lengths of the five drips, in the same order as {@link #DRIPS}. */
    public static final float[] DROP_LENGTHS = {0.56f, 0.59f, 0.56f, 0.59f, 0.56f};

    /**
     * These hold references into the baked tree. The four chain fields and pendant are direct
     * children of body, each found by the name createLayer gives it.
     */
    public final ModelPart body, pendant, chainLeft, chainRight, chainTop, chainBack;

    /**
     * Unlike EYE and DRIPS, these coordinates match no pivot set in createLayer, so editing them
     * leaves the mesh unchanged.
     */
    public static final float[] GEM_BACK = {0.0f, 1.15f, 3.67f};
    /**
     * All three are children of pendant, so any pose on pendant carries them along. After its
     * -2.85 deformation the pupil is 0.45 wide and 1.9 tall, centred on EYE, at z -4.15 to -4.05.
     * The lids sit 0.1 further forward, at z -4.3 to -4.2.
     */
    public final ModelPart pupil, lidTop, lidBottom;
    /** The five drips, drip_1 to drip_5. */
    public final ModelPart[] drips;

    /**
     * Holds the same five references as the public fields, in the order pendant, chainLeft,
     * chainRight, chainTop, chainBack. It is built once, in the constructor.
     */
    private final ModelPart[] fitted;

    /**
     * Expects the root of the part tree baked from createLayer's mesh. Each name looked up here
     * must exist there at the same depth: body at the root, the chains and pendant under body, and
     * the pupil, lids and drips under pendant.
     */
    public ApostleOfDecayModel(ModelPart root) {
        this.body = root.m_171324_("body");
        this.pendant = body.m_171324_("pendant");
        this.chainLeft = body.m_171324_("chain_left");
        this.chainRight = body.m_171324_("chain_right");
        this.chainTop = body.m_171324_("chain_top");
        this.chainBack = body.m_171324_("chain_back");
        this.pupil = body.m_171324_("pendant").m_171324_("pupil");
        this.lidTop = body.m_171324_("pendant").m_171324_("lid_top");
        this.lidBottom = body.m_171324_("pendant").m_171324_("lid_bottom");
        // Index i here matches row i of DRIPS and entry i of DROP_LENGTHS, so drips[0] is drip_1,
        // pivoting at 2.28, 5.28, -4.18.
        this.drips = new ModelPart[]{
            body.m_171324_("pendant").m_171324_("drip_1"), body.m_171324_("pendant").m_171324_("drip_2"),
            body.m_171324_("pendant").m_171324_("drip_3"), body.m_171324_("pendant").m_171324_("drip_4"),
            body.m_171324_("pendant").m_171324_("drip_5"),
        };
        this.fitted = new ModelPart[]{pendant, chainLeft, chainRight, chainTop, chainBack};
    }

    /** The direct children of the body: the pendant and the four chain parts. */
    public ModelPart[] fitted() {
        // Returns the array itself rather than a copy. A caller that stores into it changes what
        // every later call returns.
        return fitted;
    }

    /**
     * Builds the whole mesh in one pass. Parents are created before their children, because each
     * bone call needs the parent's definition. Pose numbers are offsets from the parent's pivot,
     * with rotations in radians. Nearly every cube has a negative CubeDeformation that pulls each
     * face inward by that amount, so the visible box is much smaller than the listed size.
     */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition parts = mesh.m_171576_();

        // body has no cubes and a zero pose, so it only groups the pendant and chains. Its
        // children's coordinates therefore equal model-root coordinates.
        PartDefinition body = bone(parts, "body", 0, 0, 0, 0, 0, 0, CubeListBuilder.m_171558_());
        // Each cube shrinks by its deformation on every side. For example, the 9.8 by 10.4 by 7.95
        // cube at offset 78,0 with -3.9 spans x -1.0 to 1.0, y 2.3 to 4.9 and z -4.05 to -3.9.
        // That plate runs exactly from the lid_top pivot height to the lid_bottom one.
        PartDefinition pendant = bone(body, "pendant", 0, 0, 0, 0, 0, 0, CubeListBuilder.m_171558_()
                .m_171514_(87, 20).m_171555_(false).m_171488_(-3.1f, 1.15f, -5.55f, 6.2f, 4.9f, 4.05f, new CubeDeformation(-1.55f))
                .m_171514_(109, 20).m_171555_(false).m_171488_(-2.66f, 0.69f, -5.33f, 5.32f, 3.4f, 3.61f, new CubeDeformation(-1.33f))
                .m_171514_(0, 36).m_171555_(false).m_171488_(-2.66f, 3.11f, -5.33f, 5.32f, 3.4f, 3.61f, new CubeDeformation(-1.33f))
                .m_171514_(0, 53).m_171555_(false).m_171488_(-1.83f, 0.77f, -5.48f, 3.66f, 2.68f, 2.73f, new CubeDeformation(-1.15f))
                .m_171514_(14, 53).m_171555_(false).m_171488_(-1.83f, 3.75f, -5.48f, 3.66f, 2.68f, 2.73f, new CubeDeformation(-1.15f))
                .m_171514_(93, 36).m_171555_(false).m_171488_(-0.15f, 1.53f, -5.48f, 2.68f, 4.14f, 2.73f, new CubeDeformation(-1.15f))
                .m_171514_(105, 36).m_171555_(false).m_171488_(-2.53f, 1.53f, -5.48f, 2.68f, 4.14f, 2.73f, new CubeDeformation(-1.15f))
                .m_171514_(90, 67).m_171555_(false).m_171488_(-0.47f, 1.13f, -5.48f, 2.68f, 2.72f, 2.73f, new CubeDeformation(-1.15f))
                .m_171514_(102, 67).m_171555_(false).m_171488_(-0.47f, 3.35f, -5.48f, 2.68f, 2.72f, 2.73f, new CubeDeformation(-1.15f))
                .m_171514_(114, 67).m_171555_(false).m_171488_(-2.21f, 1.13f, -5.48f, 2.68f, 2.72f, 2.73f, new CubeDeformation(-1.15f))
                .m_171514_(0, 74).m_171555_(false).m_171488_(-2.21f, 3.35f, -5.48f, 2.68f, 2.72f, 2.73f, new CubeDeformation(-1.15f))
                .m_171514_(78, 0).m_171555_(false).m_171488_(-4.9f, -1.6f, -7.95f, 9.8f, 10.4f, 7.95f, new CubeDeformation(-3.9f))
                .m_171514_(65, 60).m_171555_(false).m_171488_(-0.39f, 3.215f, -5.25f, 3.0f, 2.85f, 2.7f, new CubeDeformation(-1.15f))
                .m_171514_(84, 53).m_171555_(false).m_171488_(0.24f, 2.85f, -5.25f, 2.98f, 2.94f, 2.8f, new CubeDeformation(-1.15f))
                .m_171514_(78, 60).m_171555_(false).m_171488_(0.795f, 2.67f, -5.25f, 2.85f, 2.8f, 2.82f, new CubeDeformation(-1.15f))
                .m_171514_(48, 74).m_171555_(false).m_171488_(-0.39f, 3.74f, -5.25f, 2.7f, 3.2f, 2.66f, new CubeDeformation(-1.15f))
                .m_171514_(91, 60).m_171555_(false).m_171488_(-2.57f, 3.26f, -5.25f, 2.94f, 2.98f, 2.7f, new CubeDeformation(-1.15f))
                .m_171514_(110, 53).m_171555_(false).m_171488_(-3.115f, 2.95f, -5.25f, 2.95f, 2.86f, 2.8f, new CubeDeformation(-1.15f))
                .m_171514_(52, 60).m_171555_(false).m_171488_(-3.68f, 2.7f, -5.25f, 2.92f, 2.74f, 2.82f, new CubeDeformation(-1.15f))
                .m_171514_(24, 74).m_171555_(false).m_171488_(-2.34f, 3.9f, -5.25f, 2.72f, 3.12f, 2.66f, new CubeDeformation(-1.15f))
                .m_171514_(0, 95).m_171555_(false).m_171488_(-0.12f, 3.69f, -5.52f, 2.46f, 2.92f, 2.59f, new CubeDeformation(-1.15f))
                .m_171514_(12, 74).m_171555_(false).m_171488_(0.915f, 3.05f, -5.51f, 2.73f, 2.7504f, 2.68f, new CubeDeformation(-1.15f))
                .m_171514_(108, 81).m_171555_(false).m_171488_(0.955f, 3.4604f, -5.51f, 2.65f, 2.9696f, 2.6f, new CubeDeformation(-1.15f))
                .m_171514_(115, 8).m_171555_(false).m_171488_(-0.35f, 4.17f, -5.51f, 2.8f, 3.4416f, 2.68f, new CubeDeformation(-1.15f))
                .m_171514_(0, 88).m_171555_(false).m_171488_(-0.275f, 5.2716f, -5.51f, 2.65f, 3.2384f, 2.6f, new CubeDeformation(-1.15f))
                .m_171514_(60, 74).m_171555_(false).m_171488_(-2.34f, 4.44f, -5.51f, 2.68f, 2.8682f, 2.68f, new CubeDeformation(-1.15f))
                .m_171514_(12, 88).m_171555_(false).m_171488_(-2.325f, 4.9682f, -5.51f, 2.65f, 3.1618f, 2.6f, new CubeDeformation(-1.15f))
                .m_171514_(115, 0).m_171555_(false).m_171488_(-3.12f, 3.35f, -5.51f, 2.9f, 3.5928f, 2.68f, new CubeDeformation(-1.15f))
                .m_171514_(72, 81).m_171555_(false).m_171488_(-3.005f, 4.6028f, -5.51f, 2.67f, 3.3672f, 2.6f, new CubeDeformation(-1.15f))
                .m_171514_(78, 67).m_171555_(false).m_171488_(-3.72f, 2.93f, -5.51f, 2.74f, 2.6516f, 2.68f, new CubeDeformation(-1.15f))
                .m_171514_(24, 88).m_171555_(false).m_171488_(-3.675f, 3.2416f, -5.51f, 2.65f, 2.8084f, 2.6f, new CubeDeformation(-1.15f))
                .m_171514_(97, 53).m_171555_(false).m_171488_(-3.14f, 4.25f, -5.585f, 2.94f, 2.78f, 2.81f, new CubeDeformation(-1.15f)));
        // 3.1416 radians is a half turn about z, so this part's cubes are flipped around its pivot
        // at y 2.4, which is 1.2 above EYE's 3.6.
        bone(pendant, "top_axis", 0, 2.4f, -3.05f, 0, 0, 3.1416f, CubeListBuilder.m_171558_()
                .m_171514_(19, 36).m_171555_(false).m_171488_(-1.9f, -1.15f, -2.05f, 3.8f, 3, 3.2f, new CubeDeformation(-1.15f))
                .m_171514_(28, 53).m_171555_(false).m_171488_(-1.66f, -0.49f, -2.05f, 3.32f, 2.82f, 3, new CubeDeformation(-1.15f))
                .m_171514_(13, 60).m_171555_(false).m_171488_(-1.485f, -0.01f, -2.05f, 2.97f, 2.71f, 2.77f, new CubeDeformation(-1.15f))
                .m_171514_(72, 88).m_171555_(false).m_171488_(-1.265f, 0.36f, -2.05f, 2.53f, 2.59f, 2.6f, new CubeDeformation(-1.15f))
                .m_171514_(117, 36).m_171555_(false).m_171488_(-1.25f, -1.15f, -2.17f, 2.5f, 3.85f, 2.44f, new CubeDeformation(-1.15f)));
        // left_axis and right_axis mirror each other. Their pivots are at x 1.15 and -1.15, with z
        // rotations of -1.41 and 1.41 radians, and they share cube sizes on different texture
        // offsets.
        bone(pendant, "left_axis", 1.15f, 3.5f, -3.05f, 0, 0, -1.41f, CubeListBuilder.m_171558_()
                .m_171514_(34, 36).m_171555_(false).m_171488_(-1.9f, -1.15f, -2.05f, 3.8f, 3.05f, 3.2f, new CubeDeformation(-1.15f))
                .m_171514_(42, 53).m_171555_(false).m_171488_(-1.66f, -0.44f, -2.05f, 3.32f, 2.87f, 3, new CubeDeformation(-1.15f))
                .m_171514_(26, 60).m_171555_(false).m_171488_(-1.485f, 0.09f, -2.05f, 2.97f, 2.71f, 2.77f, new CubeDeformation(-1.15f))
                .m_171514_(96, 88).m_171555_(false).m_171488_(-1.26f, 0.46f, -2.05f, 2.52f, 2.5642f, 2.6f, new CubeDeformation(-1.15f))
                .m_171514_(96, 45).m_171555_(false).m_171488_(-1.25f, -1.15f, -2.17f, 2.5f, 3.95f, 2.44f, new CubeDeformation(-1.15f)));
        // A change to left_axis needs the mirrored change here: negate x and the z rotation.
        bone(pendant, "right_axis", -1.15f, 3.5f, -3.05f, 0, 0, 1.41f, CubeListBuilder.m_171558_()
                .m_171514_(49, 36).m_171555_(false).m_171488_(-1.9f, -1.15f, -2.05f, 3.8f, 3.05f, 3.2f, new CubeDeformation(-1.15f))
                .m_171514_(56, 53).m_171555_(false).m_171488_(-1.66f, -0.44f, -2.05f, 3.32f, 2.87f, 3, new CubeDeformation(-1.15f))
                .m_171514_(39, 60).m_171555_(false).m_171488_(-1.485f, 0.09f, -2.05f, 2.97f, 2.71f, 2.77f, new CubeDeformation(-1.15f))
                .m_171514_(108, 88).m_171555_(false).m_171488_(-1.26f, 0.46f, -2.05f, 2.52f, 2.5642f, 2.6f, new CubeDeformation(-1.15f))
                .m_171514_(107, 45).m_171555_(false).m_171488_(-1.25f, -1.15f, -2.17f, 2.5f, 3.95f, 2.44f, new CubeDeformation(-1.15f)));
        // Kept in a variable because bottom_forward_axis is nested under it. Unlike the top, left
        // and right axes, it has no rotation.
        PartDefinition bottomAxis = bone(pendant, "bottom_axis", 0, 4.82f, -3.05f, 0, 0, 0, CubeListBuilder.m_171558_()
                .m_171514_(64, 36).m_171555_(false).m_171488_(-1.9f, -1.15f, -2.05f, 3.8f, 3.08f, 3.2f, new CubeDeformation(-1.15f))
                .m_171514_(70, 53).m_171555_(false).m_171488_(-1.66f, -0.41f, -2.05f, 3.32f, 2.72f, 3, new CubeDeformation(-1.15f))
                .m_171514_(117, 60).m_171555_(false).m_171488_(-1.25f, -1.15f, -2.17f, 2.5f, 3.46f, 2.44f, new CubeDeformation(-1.15f)));
        // The pivot is relative to bottom_axis. Because that parent is unrotated, this part sits
        // at y 4.82 + 1.12 = 5.94 and z -3.05 - 0.43 = -3.48 in pendant space, then tilts -0.1396
        // radians about x.
        bone(bottomAxis, "bottom_forward_axis", 0, 1.12f, -0.43f, -0.1396f, 0, 0, CubeListBuilder.m_171558_()
                .m_171514_(0, 60).m_171555_(false).m_171488_(-1.485f, -1.15f, -1.62f, 2.97f, 3.09f, 2.77f, new CubeDeformation(-1.15f))
                .m_171514_(84, 88).m_171555_(false).m_171488_(-1.26f, -0.4f, -1.62f, 2.52f, 2.9683f, 2.6f, new CubeDeformation(-1.15f))
                .m_171514_(36, 95).m_171555_(false).m_171488_(-1.25f, -1.15f, -1.74f, 2.5f, 3.09f, 2.44f, new CubeDeformation(-1.15f)));
        // The three left thorns move outward and turn further each time. Their z rotation goes
        // -0.6109, -0.8727, -1.1345, a step of -0.2618 radians, and each cube is slightly smaller
        // than the one before.
        bone(pendant, "thorn_left_axis_1", 1.18f, 4.6f, -3.05f, 0, 0, -0.6109f, CubeListBuilder.m_171558_()
                .m_171514_(52, 67).m_171555_(false).m_171488_(-1.36f, -1.15f, -1.95f, 2.72f, 2.9f, 2.8f, new CubeDeformation(-1.15f)));
        bone(pendant, "thorn_left_axis_2", 1.5012f, 5.0587f, -3.05f, 0, 0, -0.8727f, CubeListBuilder.m_171558_()
                .m_171514_(84, 81).m_171555_(false).m_171488_(-1.29f, -1.15f, -1.95f, 2.58f, 2.85f, 2.68f, new CubeDeformation(-1.15f)));
        bone(pendant, "thorn_left_axis_3", 1.8919f, 5.3865f, -3.05f, 0, 0, -1.1345f, CubeListBuilder.m_171558_()
                .m_171514_(12, 95).m_171555_(false).m_171488_(-1.235f, -1.15f, -1.95f, 2.47f, 2.8f, 2.55f, new CubeDeformation(-1.15f)));
        // The right thorns copy the left ones with x and z rotation negated. Keep both sides in
        // step when editing.
        bone(pendant, "thorn_right_axis_1", -1.18f, 4.6f, -3.05f, 0, 0, 0.6109f, CubeListBuilder.m_171558_()
                .m_171514_(65, 67).m_171555_(false).m_171488_(-1.36f, -1.15f, -1.95f, 2.72f, 2.9f, 2.8f, new CubeDeformation(-1.15f)));
        bone(pendant, "thorn_right_axis_2", -1.5012f, 5.0587f, -3.05f, 0, 0, 0.8727f, CubeListBuilder.m_171558_()
                .m_171514_(96, 81).m_171555_(false).m_171488_(-1.29f, -1.15f, -1.95f, 2.58f, 2.85f, 2.68f, new CubeDeformation(-1.15f)));
        bone(pendant, "thorn_right_axis_3", -1.8919f, 5.3865f, -3.05f, 0, 0, 1.1345f, CubeListBuilder.m_171558_()
                .m_171514_(24, 95).m_171555_(false).m_171488_(-1.235f, -1.15f, -1.95f, 2.47f, 2.8f, 2.55f, new CubeDeformation(-1.15f)));
        // The pupil, pivoting at EYE.
        bone(pendant, "pupil", 0, 3.6f, -4.05f, 0, 0, 0, CubeListBuilder.m_171558_()
                .m_171514_(62, 20).m_171555_(false).m_171488_(-3.075f, -3.8f, -2.95f, 6.15f, 7.6f, 5.8f, new CubeDeformation(-2.85f)));
        // The upper and lower lids.
        bone(pendant, "lid_top", 0, 2.3f, -4.2f, 0, 0, 0, CubeListBuilder.m_171558_()
                .m_171514_(0, 20).m_171555_(false).m_171488_(-4.2f, -3.15f, -3.25f, 8.4f, 7.65f, 6.4f, new CubeDeformation(-3.15f)));
        // After the -3.15 deformation, the top lid covers 0 to 1.35 below its pivot (y 2.3 to
        // 3.65). This one covers -1.35 to 0 (y 3.55 to 4.9). The two overlap by 0.1 around EYE's
        // 3.6, and each pivots on its outer edge.
        bone(pendant, "lid_bottom", 0, 4.9f, -4.2f, 0, 0, 0, CubeListBuilder.m_171558_()
                .m_171514_(31, 20).m_171555_(false).m_171488_(-4.2f, -4.5f, -3.25f, 8.4f, 7.65f, 6.4f, new CubeDeformation(-3.15f)));
        // The five drips, pivoting at DRIPS.
        bone(pendant, "drip_1", 2.28f, 5.28f, -4.18f, 0f, 0f, 0f, CubeListBuilder.m_171558_()
                .m_171514_(104, 60).m_171555_(false).m_171488_(-1.4f, -1.15f, -1.41f, 2.8f, 2.86f, 2.82f, new CubeDeformation(-1.15f)));
        // DROP_LENGTHS follows from these cubes. drip_1's 2.86-tall cube, shrunk by 1.15 at each
        // end, spans 0 to 0.56 below its pivot. drip_2's second cube reaches -0.72 + 2.46 - 1.15 =
        // 0.59. Those are the two values in that table.
        bone(pendant, "drip_2", 1.05f, 7.36f, -4.18f, 0f, 0f, 0f, CubeListBuilder.m_171558_()
                .m_171514_(26, 67).m_171555_(false).m_171488_(-1.39f, -1.15f, -1.41f, 2.78f, 2.78f, 2.82f, new CubeDeformation(-1.15f))
                .m_171514_(36, 88).m_171555_(false).m_171488_(-1.31f, -0.72f, -1.31f, 2.62f, 2.46f, 2.62f, new CubeDeformation(-1.15f)));
        // These pivots are repeated in DRIPS, so moving a drip means changing both places.
        bone(pendant, "drip_3", -1.0f, 6.98f, -4.18f, 0f, 0f, 0f, CubeListBuilder.m_171558_()
                .m_171514_(0, 67).m_171555_(false).m_171488_(-1.4f, -1.15f, -1.41f, 2.8f, 2.86f, 2.82f, new CubeDeformation(-1.15f)));
        bone(pendant, "drip_4", -1.67f, 6.82f, -4.18f, 0f, 0f, 0f, CubeListBuilder.m_171558_()
                .m_171514_(39, 67).m_171555_(false).m_171488_(-1.39f, -1.15f, -1.41f, 2.78f, 2.78f, 2.82f, new CubeDeformation(-1.15f))
                .m_171514_(48, 88).m_171555_(false).m_171488_(-1.31f, -0.72f, -1.31f, 2.62f, 2.46f, 2.62f, new CubeDeformation(-1.15f)));
        bone(pendant, "drip_5", -2.35f, 4.9f, -4.18f, 0f, 0f, 0f, CubeListBuilder.m_171558_()
                .m_171514_(13, 67).m_171555_(false).m_171488_(-1.4f, -1.15f, -1.41f, 2.8f, 2.86f, 2.82f, new CubeDeformation(-1.15f)));

        // chain_left and chain_right are empty groups with zero pose, each holding one run. The
        // run carries the chain geometry and its tilt. Within a run, alternate cubes swap their x
        // and z sizes.
        PartDefinition chainLeft = bone(body, "chain_left", 0, 0, 0, 0, 0, 0, CubeListBuilder.m_171558_());
        // Rotated 0.5612 radians about z from its pivot at 1.22, 2.1, this run's top link ends
        // 3.72 along its local axis, since -4.8706 + 3.25 - 1.15 = -3.72. That lands at about x
        // 3.2, y -1.05, z -3.05, the front end of chain_top's strip on the positive side.
        bone(chainLeft, "chain_left_run", 1.22f, 2.1f, -3.05f, 0f, 0f, 0.5612f, CubeListBuilder.m_171558_()
                .m_171514_(72, 74).m_171555_(false).m_171488_(-1.4f, -2.2f, -1.4f, 2.8f, 3.35f, 2.55f, new CubeDeformation(-1.15f))
                .m_171514_(0, 45).m_171555_(false).m_171488_(-1.275f, -3.0569f, -1.65f, 2.55f, 3.25f, 2.8f, new CubeDeformation(-1.15f))
                .m_171514_(84, 74).m_171555_(false).m_171488_(-1.4f, -4.0137f, -1.4f, 2.8f, 3.35f, 2.55f, new CubeDeformation(-1.15f))
                .m_171514_(12, 45).m_171555_(false).m_171488_(-1.275f, -4.8706f, -1.65f, 2.55f, 3.25f, 2.8f, new CubeDeformation(-1.15f)));

        PartDefinition chainRight = bone(body, "chain_right", 0, 0, 0, 0, 0, 0, CubeListBuilder.m_171558_());
        // This mirrors chain_left_run with pivot x and z rotation negated. It reaches chain_top's
        // strip at x -3.2.
        bone(chainRight, "chain_right_run", -1.22f, 2.1f, -3.05f, 0f, 0f, -0.5612f, CubeListBuilder.m_171558_()
                .m_171514_(96, 74).m_171555_(false).m_171488_(-1.4f, -2.2f, -1.4f, 2.8f, 3.35f, 2.55f, new CubeDeformation(-1.15f))
                .m_171514_(24, 45).m_171555_(false).m_171488_(-1.275f, -3.0569f, -1.65f, 2.55f, 3.25f, 2.8f, new CubeDeformation(-1.15f))
                .m_171514_(108, 74).m_171555_(false).m_171488_(-1.4f, -4.0137f, -1.4f, 2.8f, 3.35f, 2.55f, new CubeDeformation(-1.15f))
                .m_171514_(36, 45).m_171555_(false).m_171488_(-1.275f, -4.8706f, -1.65f, 2.55f, 3.25f, 2.8f, new CubeDeformation(-1.15f)));

        // After the -3.05 deformation, each cube is a strip 0.5 wide, 0.25 tall and 6.1 long: x
        // 2.95 to 3.45 or -3.45 to -2.95, y -1.3 to -1.05, and z -3.05 to 3.05. Their ends at z
        // -3.05 meet the runs in front, and their ends at z 3.05 meet chain_back's side pieces
        // behind.
        bone(body, "chain_top", 0, -1.05f, 0, 0, 0, 0, CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171555_(false).m_171488_(-0.1f, -3.3f, -6.1f, 6.6f, 6.35f, 12.2f, new CubeDeformation(-3.05f))
                .m_171514_(39, 0).m_171555_(false).m_171488_(-6.5f, -3.3f, -6.1f, 6.6f, 6.35f, 12.2f, new CubeDeformation(-3.05f)));

        // Unlike the other chain groups, chain_back carries cubes itself as well as the two side
        // pieces. Its first cube shrinks to z 3.05 to 3.55, starting at the same depth as
        // chain_top's back ends.
        PartDefinition chainBack = bone(body, "chain_back", 0, 0, 0, 0, 0, 0, CubeListBuilder.m_171558_()
                .m_171514_(79, 36).m_171555_(false).m_171488_(-1.75f, -0.55f, 1.9f, 3.5f, 3.35f, 2.8f, new CubeDeformation(-1.15f))
                .m_171514_(60, 88).m_171555_(false).m_171488_(-1.33f, 0.45f, 1.9f, 2.66f, 3.1f, 2.53f, new CubeDeformation(-1.15f))
                .m_171514_(36, 74).m_171555_(false).m_171488_(-1.45f, -0.3f, 2.35f, 2.9f, 2.9f, 2.47f, new CubeDeformation(-1.15f)));
        // Pivoted at chain_top's back end (x 3.2, y -1.05, z 3.05) and turned -2.2436 radians
        // about z, the five alternating links reach 4.09 along the local axis. Since 3.2 - 4.09 ×
        // 0.782 ≈ 0, the far end lands near x 0, where the mirrored right piece meets it.
        bone(chainBack, "chain_back_left", 3.2f, -1.05f, 3.05f, 0f, 0f, -2.2436f, CubeListBuilder.m_171558_()
                .m_171514_(0, 81).m_171555_(false).m_171488_(-1.4f, -2.2f, -1.15f, 2.8f, 3.35f, 2.55f, new CubeDeformation(-1.15f))
                .m_171514_(48, 45).m_171555_(false).m_171488_(-1.275f, -2.9104f, -1.15f, 2.55f, 3.25f, 2.8f, new CubeDeformation(-1.15f))
                .m_171514_(12, 81).m_171555_(false).m_171488_(-1.4f, -3.7209f, -1.15f, 2.8f, 3.35f, 2.55f, new CubeDeformation(-1.15f))
                .m_171514_(60, 45).m_171555_(false).m_171488_(-1.275f, -4.4313f, -1.15f, 2.55f, 3.25f, 2.8f, new CubeDeformation(-1.15f))
                .m_171514_(24, 81).m_171555_(false).m_171488_(-1.4f, -5.2418f, -1.15f, 2.8f, 3.35f, 2.55f, new CubeDeformation(-1.15f)));
        // This mirrors chain_back_left with pivot x and z rotation negated, so both back pieces
        // meet near x 0.
        bone(chainBack, "chain_back_right", -3.2f, -1.05f, 3.05f, 0f, 0f, 2.2436f, CubeListBuilder.m_171558_()
                .m_171514_(36, 81).m_171555_(false).m_171488_(-1.4f, -2.2f, -1.15f, 2.8f, 3.35f, 2.55f, new CubeDeformation(-1.15f))
                .m_171514_(72, 45).m_171555_(false).m_171488_(-1.275f, -2.9104f, -1.15f, 2.55f, 3.25f, 2.8f, new CubeDeformation(-1.15f))
                .m_171514_(48, 81).m_171555_(false).m_171488_(-1.4f, -3.7209f, -1.15f, 2.8f, 3.35f, 2.55f, new CubeDeformation(-1.15f))
                .m_171514_(84, 45).m_171555_(false).m_171488_(-1.275f, -4.4313f, -1.15f, 2.55f, 3.25f, 2.8f, new CubeDeformation(-1.15f))
                .m_171514_(60, 81).m_171555_(false).m_171488_(-1.4f, -5.2418f, -1.15f, 2.8f, 3.35f, 2.55f, new CubeDeformation(-1.15f)));
        return LayerDefinition.m_171565_(mesh, TEXTURE_WIDTH, TEXTURE_HEIGHT);
    }

    /**
     * Adds one named child under parent, with the given cubes and a pose built from pivot px, py,
     * pz and rotations xr, yr, zr. The returned definition is passed back in as parent, which is
     * how bottom_forward_axis and the chain runs nest under their groups.
     */
    private static PartDefinition bone(PartDefinition parent, String name,
            float px, float py, float pz, float xr, float yr, float zr, CubeListBuilder cubes) {
        return parent.m_171599_(name, cubes, PartPose.m_171423_(px, py, pz, xr, yr, zr));
    }
}
