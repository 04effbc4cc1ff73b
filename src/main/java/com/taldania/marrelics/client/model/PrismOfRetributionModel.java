/*
 * Defines a pendant-and-chain model out of deflated cubes and binds its parts back into fields for
 * rendering. createLayer builds the whole part tree under "body" through the bone helper. The
 * constructor later receives the baked root and walks the same names and nesting, so any rename
 * must be made in both places. Hanger and chain parts hang directly from body, while pendant owns
 * spin, which in turn owns cap and three facet groups; a pose set on spin therefore carries cap
 * and facets but not the hanger or chains. The static anchor arrays are model-space points that
 * line up with specific cube faces, so they must be recomputed whenever those cubes or the pendant
 * offset change.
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
 * Prism of Retribution — cube-built model: chain links, hanger and a spinning group made of 3D
 * shells. Every part is a {@link PartPose} bone.
 */
public final class PrismOfRetributionModel {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("marrelics", "prism_of_retribution"), "main");

    /**
     * Every UV offset plus its box footprint must fit inside this 128 square; box UV spans
     * 2*(width+depth) across and depth+height down. For example, the hanger cube at u 118 with
     * width 2.05 and depth 2.076 spans about 8.25, ending near 126.
     */
    public static final int TEXTURE_WIDTH = 128;
    public static final int TEXTURE_HEIGHT = 128;

    /** Anchor points in model space; PIVOT matches the pendant bone's origin. */
    public static final float[] PIVOT = {0.00f, 2.30f, -4.60f};

    /**
     * Lies 3.2 above PIVOT: the third facets_0 cube runs from -0.3517 to -0.3517+6.6434, and its
     * -3.0917 deformation shrinks that to 2.74..3.2 in pendant space, so 2.3+3.2 gives 5.5.
     */
    public static final float[] CRYSTAL = {0.00f, 5.50f, -4.60f};
    /**
     * Equals PIVOT y plus the largest y of the last facets_0 cube: 3.42+3.22-1.44 = 5.2, and
     * 2.3+5.2 = 7.5. The tips of facets_60 and facets_120 sit 0.02 and 0.04 lower.
     */
    public static final float[] APEX = {0.00f, 7.50f, -4.60f};
    /**
     * Centre of the front face of cap's last cube in model space. Its z is -4.6 + (-2.8757+1.5) =
     * -5.9757. Its y is 2.3 plus the midpoint of -1.01+1.5 and -1.01+3.5-1.5, which is 0.74,
     * giving 3.04.
     */
    public static final float[] GEM = {0.00f, 3.04f, -5.9757f};
    /**
     * Centre of the rear face of chain_back's own cube. Its z is 2.232+2.27-1.05 = 3.452, and its
     * y is the midpoint of 0.2+1.05 and 0.2+2.8-1.05, which is 1.6.
     */
    public static final float[] GEM_BACK = {0.00f, 1.60f, 3.452f};

    public static final float BACK_LIMIT = 0.088032f;

    public final ModelPart body;
    public final ModelPart pendant;
    public final ModelPart hanger;
    public final ModelPart chainLeft;
    public final ModelPart chainRight;
    public final ModelPart chainTop;
    public final ModelPart chainBack;
    public final ModelPart spin;
    public final ModelPart cap;
    /**
     * Index 0, 1 and 2 hold the groups yawed 0, 60 and 120 degrees, in the order they are looked
     * up below.
     */
    public final ModelPart[] facets;
    /**
     * Holds only the six direct children of body; spin, cap and the facets are reached only as
     * descendants of pendant.
     */
    private final ModelPart[] fitted;

    /**
     * The root must contain every name created in createLayer with the same parent chain, since
     * each field is fetched by walking from body downward.
     */
    public PrismOfRetributionModel(ModelPart root) {
        this.body = root.m_171324_("body");
        this.pendant = body.m_171324_("pendant");
        this.hanger = body.m_171324_("hanger");
        this.chainLeft = body.m_171324_("chain_left");
        this.chainRight = body.m_171324_("chain_right");
        this.chainTop = body.m_171324_("chain_top");
        this.chainBack = body.m_171324_("chain_back");
        this.spin = body.m_171324_("pendant").m_171324_("spin");
        this.cap = body.m_171324_("pendant").m_171324_("spin").m_171324_("cap");
        this.facets = new ModelPart[]{
                body.m_171324_("pendant").m_171324_("spin").m_171324_("facets_0"),
                body.m_171324_("pendant").m_171324_("spin").m_171324_("facets_60"),
                body.m_171324_("pendant").m_171324_("spin").m_171324_("facets_120")
        };
        this.fitted = new ModelPart[]{pendant, hanger, chainLeft, chainRight, chainTop, chainBack};
    }

    /**
     * Returns the field itself rather than a copy, so writing into the result changes what every
     * later call sees.
     */
    public ModelPart[] fitted() {
        return fitted;
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // A zero pose with no cubes makes body a pure grouping node, and every other part is
        // placed relative to it.
        PartDefinition body = bone(root, "body", 0f, 0f, 0f, 0f, 0f, 0f, CubeListBuilder.m_171558_());

        // The empty chain_left group gives the constructor a handle. The aim bone then places the
        // strand at (3.2, -1.05, -3.05) and rolls it 0.814 rad about z, and the pitch child adds a
        // -0.3954 rad tilt about x on top of that roll.
        PartDefinition chainLeft = bone(body, "chain_left", 0f, 0f, 0f, 0f, 0f, 0f, CubeListBuilder.m_171558_());
        PartDefinition chainLeftAim = bone(chainLeft, "chain_left_aim", 3.2f, -1.05f, -3.05f, 0f, 0f, 0.814f, CubeListBuilder.m_171558_());
        // The links alternate between two boxes stepping 1.1081 along y. After deformation the
        // larger box is 0.5 wide by 0.25 deep and the smaller is 0.25 wide by 0.5 deep, so
        // consecutive links cross at right angles. Each repeat also shifts z by -0.004 so that
        // faces never coincide.
        bone(chainLeftAim, "chain_left_pitch", 0f, 0f, 0f, -0.3954f, 0f, 0f, CubeListBuilder.m_171558_()
                .m_171514_(35, 84).m_171555_(false).m_171488_(-0.95f, -0.7f, -0.95f, 1.9f, 2.1f, 1.65f, new CubeDeformation(-0.7f))
                .m_171514_(44, 84).m_171555_(false).m_171488_(-0.725f, 0.0041f, -1.102f, 1.45f, 1.8f, 1.7f, new CubeDeformation(-0.6f))
                .m_171514_(35, 84).m_171555_(false).m_171488_(-0.95f, 0.4081f, -0.954f, 1.9f, 2.1f, 1.65f, new CubeDeformation(-0.7f))
                .m_171514_(44, 84).m_171555_(false).m_171488_(-0.725f, 1.1122f, -1.106f, 1.45f, 1.8f, 1.7f, new CubeDeformation(-0.6f))
                .m_171514_(35, 84).m_171555_(false).m_171488_(-0.95f, 1.5162f, -0.958f, 1.9f, 2.1f, 1.65f, new CubeDeformation(-0.7f))
                .m_171514_(44, 84).m_171555_(false).m_171488_(-0.725f, 2.2203f, -1.11f, 1.45f, 1.8f, 1.7f, new CubeDeformation(-0.6f))
                .m_171514_(35, 84).m_171555_(false).m_171488_(-0.95f, 2.6243f, -0.962f, 1.9f, 2.1f, 1.65f, new CubeDeformation(-0.7f)));

        // Mirrors the left strand: the x offset and the roll are negated, while the cubes are
        // identical.
        PartDefinition chainRight = bone(body, "chain_right", 0f, 0f, 0f, 0f, 0f, 0f, CubeListBuilder.m_171558_());
        PartDefinition chainRightAim = bone(chainRight, "chain_right_aim", -3.2f, -1.05f, -3.05f, 0f, 0f, -0.814f, CubeListBuilder.m_171558_());
        bone(chainRightAim, "chain_right_pitch", 0f, 0f, 0f, -0.3954f, 0f, 0f, CubeListBuilder.m_171558_()
                .m_171514_(35, 84).m_171555_(false).m_171488_(-0.95f, -0.7f, -0.95f, 1.9f, 2.1f, 1.65f, new CubeDeformation(-0.7f))
                .m_171514_(44, 84).m_171555_(false).m_171488_(-0.725f, 0.0041f, -1.102f, 1.45f, 1.8f, 1.7f, new CubeDeformation(-0.6f))
                .m_171514_(35, 84).m_171555_(false).m_171488_(-0.95f, 0.4081f, -0.954f, 1.9f, 2.1f, 1.65f, new CubeDeformation(-0.7f))
                .m_171514_(44, 84).m_171555_(false).m_171488_(-0.725f, 1.1122f, -1.106f, 1.45f, 1.8f, 1.7f, new CubeDeformation(-0.6f))
                .m_171514_(35, 84).m_171555_(false).m_171488_(-0.95f, 1.5162f, -0.958f, 1.9f, 2.1f, 1.65f, new CubeDeformation(-0.7f))
                .m_171514_(44, 84).m_171555_(false).m_171488_(-0.725f, 2.2203f, -1.11f, 1.45f, 1.8f, 1.7f, new CubeDeformation(-0.6f))
                .m_171514_(35, 84).m_171555_(false).m_171488_(-0.95f, 2.6243f, -0.962f, 1.9f, 2.1f, 1.65f, new CubeDeformation(-0.7f)));

        // Lowered by -1.05 to the same height as the aim bones. Its two runs are pitched pi/2 rad,
        // which turns their y-stacked links sideways.
        PartDefinition chainTop = bone(body, "chain_top", 0f, -1.05f, 0f, 0f, 0f, 0f, CubeListBuilder.m_171558_());
        // Five links step 1.2 apart and each deflates to 0.5 by 1.3 by 0.5, so neighbours overlap
        // by 0.1. Every later cube is 0.002 narrower and starts 0.001 further in, which keeps
        // overlapping faces from being coplanar.
        bone(chainTop, "chain_top_left_run", 3.2f, 0f, -3.05f, 1.5708f, 0f, 0f, CubeListBuilder.m_171558_()
                .m_171514_(105, 78).m_171555_(false).m_171488_(-2.2f, -1.95f, -1.95f, 4.4f, 5.2f, 4.4f, new CubeDeformation(-1.95f))
                .m_171514_(35, 89).m_171555_(false).m_171488_(-2.199f, -0.75f, -1.948f, 4.398f, 5.2f, 4.4f, new CubeDeformation(-1.95f))
                .m_171514_(54, 84).m_171555_(false).m_171488_(-2.198f, 0.45f, -1.946f, 4.396f, 5.2f, 4.4f, new CubeDeformation(-1.95f))
                .m_171514_(35, 100).m_171555_(false).m_171488_(-2.197f, 1.65f, -1.944f, 4.394f, 5.2f, 4.4f, new CubeDeformation(-1.95f))
                .m_171514_(35, 111).m_171555_(false).m_171488_(-2.196f, 2.85f, -1.942f, 4.392f, 5.2f, 4.4f, new CubeDeformation(-1.95f)));
        bone(chainTop, "chain_top_right_run", -3.2f, 0f, -3.05f, 1.5708f, 0f, 0f, CubeListBuilder.m_171558_()
                .m_171514_(105, 78).m_171555_(false).m_171488_(-2.2f, -1.95f, -1.95f, 4.4f, 5.2f, 4.4f, new CubeDeformation(-1.95f))
                .m_171514_(35, 89).m_171555_(false).m_171488_(-2.199f, -0.75f, -1.948f, 4.398f, 5.2f, 4.4f, new CubeDeformation(-1.95f))
                .m_171514_(54, 84).m_171555_(false).m_171488_(-2.198f, 0.45f, -1.946f, 4.396f, 5.2f, 4.4f, new CubeDeformation(-1.95f))
                .m_171514_(35, 100).m_171555_(false).m_171488_(-2.197f, 1.65f, -1.944f, 4.394f, 5.2f, 4.4f, new CubeDeformation(-1.95f))
                .m_171514_(35, 111).m_171555_(false).m_171488_(-2.196f, 2.85f, -1.942f, 4.392f, 5.2f, 4.4f, new CubeDeformation(-1.95f)));

        // This cube deflates to 0.2 by 0.7 by 0.17, and GEM_BACK is derived from it.
        PartDefinition chainBack = bone(body, "chain_back", 0f, 0f, 0f, 0f, 0f, 0f, CubeListBuilder.m_171558_()
                .m_171514_(117, 52).m_171555_(false).m_171488_(-1.3f, 0.2f, 2.232f, 2.6f, 2.8f, 2.27f, new CubeDeformation(-1.05f)));
        // The back strands use a larger roll of 0.8561 rad and a zero pitch, so they differ from
        // the front ones in both angle and link z offsets.
        PartDefinition chainBackLeftAim = bone(chainBack, "chain_back_left_aim", 3.2f, -1.05f, 3.05f, 0f, 0f, 0.8561f, CubeListBuilder.m_171558_());
        bone(chainBackLeftAim, "chain_back_left_pitch", 0f, 0f, 0f, 0f, 0f, 0f, CubeListBuilder.m_171558_()
                .m_171514_(35, 84).m_171555_(false).m_171488_(-0.95f, -0.7f, -0.698f, 1.9f, 2.1f, 1.65f, new CubeDeformation(-0.7f))
                .m_171514_(44, 84).m_171555_(false).m_171488_(-0.725f, 0.0402f, -0.596f, 1.45f, 1.8f, 1.7f, new CubeDeformation(-0.6f))
                .m_171514_(35, 84).m_171555_(false).m_171488_(-0.95f, 0.4804f, -0.694f, 1.9f, 2.1f, 1.65f, new CubeDeformation(-0.7f))
                .m_171514_(44, 84).m_171555_(false).m_171488_(-0.725f, 1.2207f, -0.592f, 1.45f, 1.8f, 1.7f, new CubeDeformation(-0.6f))
                .m_171514_(35, 84).m_171555_(false).m_171488_(-0.95f, 1.6609f, -0.69f, 1.9f, 2.1f, 1.65f, new CubeDeformation(-0.7f))
                .m_171514_(44, 84).m_171555_(false).m_171488_(-0.725f, 2.4011f, -0.588f, 1.45f, 1.8f, 1.7f, new CubeDeformation(-0.6f)));
        PartDefinition chainBackRightAim = bone(chainBack, "chain_back_right_aim", -3.2f, -1.05f, 3.05f, 0f, 0f, -0.8561f, CubeListBuilder.m_171558_());
        bone(chainBackRightAim, "chain_back_right_pitch", 0f, 0f, 0f, 0f, 0f, 0f, CubeListBuilder.m_171558_()
                .m_171514_(35, 84).m_171555_(false).m_171488_(-0.95f, -0.7f, -0.698f, 1.9f, 2.1f, 1.65f, new CubeDeformation(-0.7f))
                .m_171514_(44, 84).m_171555_(false).m_171488_(-0.725f, 0.0402f, -0.596f, 1.45f, 1.8f, 1.7f, new CubeDeformation(-0.6f))
                .m_171514_(35, 84).m_171555_(false).m_171488_(-0.95f, 0.4804f, -0.694f, 1.9f, 2.1f, 1.65f, new CubeDeformation(-0.7f))
                .m_171514_(44, 84).m_171555_(false).m_171488_(-0.725f, 1.2207f, -0.592f, 1.45f, 1.8f, 1.7f, new CubeDeformation(-0.6f))
                .m_171514_(35, 84).m_171555_(false).m_171488_(-0.95f, 1.6609f, -0.69f, 1.9f, 2.1f, 1.65f, new CubeDeformation(-0.7f))
                .m_171514_(44, 84).m_171555_(false).m_171488_(-0.725f, 2.4011f, -0.588f, 1.45f, 1.8f, 1.7f, new CubeDeformation(-0.6f)));
        // Each clasp deflates to about 0.9 by 1.559, a ratio of sqrt 3, centred on (0, 1.6, 3.05).
        // The three copies rolled 0, 60 and 120 degrees together fill a regular hexagon of side
        // 0.9. Depths shrink by 0.004 per copy so that their faces stay apart.
        bone(chainBack, "clasp_0", 0f, 1.6f, 3.05f, 0f, 0f, 0f, CubeListBuilder.m_171558_()
                .m_171514_(95, 39).m_171555_(false).m_171488_(-2.7883f, -3.1177f, -2.3363f, 5.5765f, 6.2354f, 4.9265f, new CubeDeformation(-2.3383f)));
        bone(chainBack, "clasp_60", 0f, 1.6f, 3.05f, 0f, 0f, 1.0472f, CubeListBuilder.m_171558_()
                .m_171514_(95, 52).m_171555_(false).m_171488_(-2.7883f, -3.1177f, -2.3343f, 5.5765f, 6.2354f, 4.9225f, new CubeDeformation(-2.3383f)));
        bone(chainBack, "clasp_120", 0f, 1.6f, 3.05f, 0f, 0f, 2.0944f, CubeListBuilder.m_171558_()
                .m_171514_(95, 65).m_171555_(false).m_171488_(-2.7883f, -3.1177f, -2.3323f, 5.5765f, 6.2354f, 4.9185f, new CubeDeformation(-2.3383f)));

        // Parented to body rather than pendant, so it keeps still when spin or pendant is posed.
        bone(body, "hanger", 0f, 0f, 0f, 0f, 0f, 0f, CubeListBuilder.m_171558_()
                .m_171514_(73, 89).m_171555_(false).m_171488_(-1.992f, -0.094f, -6.219f, 3.984f, 3.208f, 3.238f, new CubeDeformation(-1.494f))
                .m_171514_(118, 39).m_171555_(false).m_171488_(-0.635f, 0.685f, -5.638f, 2.05f, 2.44f, 2.076f, new CubeDeformation(-0.915f))
                .m_171514_(118, 45).m_171555_(false).m_171488_(-1.415f, 0.685f, -5.638f, 2.05f, 2.44f, 2.076f, new CubeDeformation(-0.915f))
                .m_171514_(89, 89).m_171555_(false).m_171488_(-1.984f, 0.702f, -6.209f, 3.968f, 3.196f, 3.218f, new CubeDeformation(-1.488f)));

        // This offset and PIVOT must stay equal, and the CRYSTAL, APEX and GEM anchors are also
        // measured from it.
        PartDefinition pendant = bone(body, "pendant", 0f, 2.3f, -4.6f, 0f, 0f, 0f, CubeListBuilder.m_171558_());
        PartDefinition spin = bone(pendant, "spin", 0f, 0f, 0f, 0f, 0f, 0f, CubeListBuilder.m_171558_());
        // Lives under spin, so it turns with the facets. Its last cube's front face defines GEM.
        bone(spin, "cap", 0f, 0f, 0f, 0f, 0f, 0f, CubeListBuilder.m_171558_()
                .m_171514_(35, 122).m_171555_(false).m_171488_(-1.0f, -1.16f, -1.19f, 2.0f, 2.4f, 1.95f, new CubeDeformation(-0.9f))
                .m_171514_(44, 122).m_171555_(false).m_171488_(-1.0f, -1.16f, -0.76f, 2.0f, 2.4f, 1.95f, new CubeDeformation(-0.9f))
                .m_171514_(85, 73).m_171555_(false).m_171488_(-0.908f, -1.09f, -1.08f, 1.816f, 1.77f, 2.16f, new CubeDeformation(-0.81f))
                .m_171514_(73, 84).m_171555_(false).m_171488_(-0.906f, -0.6f, -1.08f, 1.812f, 1.77f, 2.16f, new CubeDeformation(-0.81f))
                .m_171514_(105, 89).m_171555_(false).m_171488_(-1.8f, -1.01f, -2.8757f, 3.6f, 3.5f, 3.155f, new CubeDeformation(-1.5f)));
        // Nine stacked slabs narrow toward larger y, from 1.45 by 2.51 wide at y 0.3..1.2 down to
        // 0.12 by 0.21 at y 4.86..5.2. Each keeps the sqrt 3 ratio, so together with the 60 and
        // 120 degree copies it forms a tapering hexagonal crystal.
        bone(spin, "facets_0", 0f, 0f, 0f, 0f, 0f, 0f, CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171555_(false).m_171488_(-5.7479f, -4.7229f, -6.2787f, 11.4959f, 10.9459f, 12.5574f, new CubeDeformation(-5.0229f))
                .m_171514_(50, 25).m_171555_(false).m_171488_(-5.1533f, -3.5033f, -5.6292f, 10.3067f, 10.8067f, 11.2583f, new CubeDeformation(-4.5033f))
                .m_171514_(0, 74).m_171555_(false).m_171488_(-3.6867f, -0.3517f, -4.1223f, 7.3734f, 6.6434f, 8.2446f, new CubeDeformation(-3.0917f))
                .m_171514_(95, 25).m_171555_(false).m_171488_(-3.0361f, 0.5939f, -3.3948f, 6.0722f, 5.5322f, 6.7896f, new CubeDeformation(-2.5461f))
                .m_171514_(82, 78).m_171555_(false).m_171488_(-2.4165f, 1.4935f, -2.702f, 4.833f, 4.473f, 5.404f, new CubeDeformation(-2.0265f))
                .m_171514_(54, 111).m_171555_(false).m_171488_(-1.8279f, 2.3471f, -2.0438f, 3.6557f, 3.4657f, 4.0876f, new CubeDeformation(-1.5329f))
                .m_171514_(54, 120).m_171555_(false).m_171488_(-1.515f, 2.91f, -1.6651f, 3.03f, 3.0f, 3.3301f, new CubeDeformation(-1.31f))
                .m_171514_(68, 120).m_171555_(false).m_171488_(-1.5f, 3.16f, -1.5878f, 3.0f, 3.14f, 3.1757f, new CubeDeformation(-1.38f))
                .m_171514_(82, 120).m_171555_(false).m_171488_(-1.5f, 3.42f, -1.5439f, 3.0f, 3.22f, 3.0878f, new CubeDeformation(-1.44f)));
        // Same slab sizes as facets_0, yawed pi/3. Every y start is 0.02 lower so that tops and
        // bottoms do not overlap those of facets_0.
        bone(spin, "facets_60", 0f, 0f, 0f, 0f, 1.0472f, 0f, CubeListBuilder.m_171558_()
                .m_171514_(50, 0).m_171555_(false).m_171488_(-5.7479f, -4.7429f, -6.2787f, 11.4959f, 10.9459f, 12.5574f, new CubeDeformation(-5.0229f))
                .m_171514_(50, 49).m_171555_(false).m_171488_(-5.1533f, -3.5233f, -5.6292f, 10.3067f, 10.8067f, 11.2583f, new CubeDeformation(-4.5033f))
                .m_171514_(0, 90).m_171555_(false).m_171488_(-3.6867f, -0.3717f, -4.1223f, 7.3734f, 6.6434f, 8.2446f, new CubeDeformation(-3.0917f))
                .m_171514_(100, 0).m_171555_(false).m_171488_(-3.0361f, 0.5739f, -3.3948f, 6.0722f, 5.5322f, 6.7896f, new CubeDeformation(-2.5461f))
                .m_171514_(100, 14).m_171555_(false).m_171488_(-2.4165f, 1.4735f, -2.702f, 4.833f, 4.473f, 5.404f, new CubeDeformation(-2.0265f))
                .m_171514_(71, 111).m_171555_(false).m_171488_(-1.8279f, 2.3271f, -2.0438f, 3.6557f, 3.4657f, 4.0876f, new CubeDeformation(-1.5329f))
                .m_171514_(67, 73).m_171555_(false).m_171488_(-1.515f, 2.89f, -1.6651f, 3.03f, 3.0f, 3.3301f, new CubeDeformation(-1.31f))
                .m_171514_(88, 106).m_171555_(false).m_171488_(-1.5f, 3.14f, -1.5878f, 3.0f, 3.14f, 3.1757f, new CubeDeformation(-1.38f))
                .m_171514_(98, 97).m_171555_(false).m_171488_(-1.5f, 3.4f, -1.5439f, 3.0f, 3.22f, 3.0878f, new CubeDeformation(-1.44f)));
        // Yawed 2*pi/3, with y starts another 0.02 below facets_60.
        bone(spin, "facets_120", 0f, 0f, 0f, 0f, 2.0944f, 0f, CubeListBuilder.m_171558_()
                .m_171514_(0, 25).m_171555_(false).m_171488_(-5.7479f, -4.7629f, -6.2787f, 11.4959f, 10.9459f, 12.5574f, new CubeDeformation(-5.0229f))
                .m_171514_(0, 50).m_171555_(false).m_171488_(-5.1533f, -3.5433f, -5.6292f, 10.3067f, 10.8067f, 11.2583f, new CubeDeformation(-4.5033f))
                .m_171514_(0, 106).m_171555_(false).m_171488_(-3.6867f, -0.3917f, -4.1223f, 7.3734f, 6.6434f, 8.2446f, new CubeDeformation(-3.0917f))
                .m_171514_(54, 97).m_171555_(false).m_171488_(-3.0361f, 0.5539f, -3.3948f, 6.0722f, 5.5322f, 6.7896f, new CubeDeformation(-2.5461f))
                .m_171514_(45, 73).m_171555_(false).m_171488_(-2.4165f, 1.4535f, -2.702f, 4.833f, 4.473f, 5.404f, new CubeDeformation(-2.0265f))
                .m_171514_(81, 97).m_171555_(false).m_171488_(-1.8279f, 2.3071f, -2.0438f, 3.6557f, 3.4657f, 4.0876f, new CubeDeformation(-1.5329f))
                .m_171514_(112, 97).m_171555_(false).m_171488_(-1.515f, 2.87f, -1.6651f, 3.03f, 3.0f, 3.3301f, new CubeDeformation(-1.31f))
                .m_171514_(96, 114).m_171555_(false).m_171488_(-1.5f, 3.12f, -1.5878f, 3.0f, 3.14f, 3.1757f, new CubeDeformation(-1.38f))
                .m_171514_(102, 105).m_171555_(false).m_171488_(-1.5f, 3.38f, -1.5439f, 3.0f, 3.22f, 3.0878f, new CubeDeformation(-1.44f)));

        // Must use the same texture size that the UV offsets above were laid out for.
        return LayerDefinition.m_171565_(mesh, TEXTURE_WIDTH, TEXTURE_HEIGHT);
    }

    /**
     * Every part in createLayer is made through this helper. It passes the offset and three
     * rotations, in radians as the pi/2, pi/3 and 2*pi/3 values show, and returns the new child so
     * deeper bones can hang from it.
     */
    private static PartDefinition bone(PartDefinition parent, String name, float x, float y, float z,
            float xRot, float yRot, float zRot, CubeListBuilder cubes) {
        return parent.m_171599_(name, cubes, PartPose.m_171423_(x, y, z, xRot, yRot, zRot));
    }
}
