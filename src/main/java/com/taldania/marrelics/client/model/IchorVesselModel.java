/*
 * Builds the layer definition for an ichor vessel model and gives renderers direct handles to four
 * of its parts. createLayer builds a part tree of body and vessel, where vessel is offset to
 * CENTRE and holds four children: two bronze shells and two glass shells. One shell of each pair
 * is turned 0.7854 rad (π/4, about 45°) about y. Each shell stacks pairs of boxes whose x and z
 * extents are swapped, so the straight and turned copies together trace an eight-sided outline.
 * The constructor walks the built root by the same part names, so a name changed in createLayer
 * must be changed there too.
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
 * Ichor vessel: bronze frame and glass, each built twice (straight and turned
 * by 45 degrees) around the vessel centre.
 */
public final class IchorVesselModel {
    /**
     * Identifies this model layer by the marrelics:ichor_vessel location together with the layer
     * name main.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("marrelics", "ichor_vessel"), "main");

    /**
     * Every texture offset in createLayer is a pixel position in this sheet. Growing a box or
     * moving its offset must keep its texture area inside 128 by 128.
     */
    public static final int TEXTURE_WIDTH = 128;
    public static final int TEXTURE_HEIGHT = 128;

    /**
     * Offset of vessel from body. All four shells are built relative to this point, so changing it
     * moves the whole vessel.
     */
    public static final float[] CENTRE = {-2f, 10.2f, 4.8f};
    /**
     * Shares CENTRE's x and z. Its y of 7.0 is 3.2 less than CENTRE's 10.2.
     */
    public static final float[] LIP = {-2f, 7.0f, 4.80f};

    /**
     * GLASS_BOTTOM is the larger of the two heights (11.35 against 9.10), so the span between them
     * is 2.25 units of y.
     */
    public static final float GLASS_BOTTOM = 11.35f;
    public static final float GLASS_TOP = 9.10f;
    /**
     * Each axis runs from -1.65 over a span of 3.30, that is to 1.65, centred on zero. The span
     * equals the drawn width of the largest glass boxes: 11.474 - 2 × 4.087 = 3.3.
     */
    public static final float MAP_X0 = -1.65f;
    public static final float MAP_X_SPAN = 3.30f;
    public static final float MAP_Z0 = -1.65f;
    public static final float MAP_Z_SPAN = 3.30f;

    /**
     * Rows of three values, where each row's second value is the next row's first (10.95, then
     * 9.45). The rows therefore chain from GLASS_BOTTOM to GLASS_TOP, and the third column (3.00,
     * 3.30, 3.00) peaks in the middle row.
     */
    public static final float[][] GLASS_LAYERS = {
            {GLASS_BOTTOM, 10.95f, 3.00f},
            {10.95f, 9.45f, 3.30f},
            {9.45f, GLASS_TOP, 3.00f},
    };

    /**
     * body sits at the origin as the root of the tree, and vessel below it carries the CENTRE
     * offset.
     */
    public final ModelPart body;
    public final ModelPart vessel;

    /**
     * Only the glass shells are held as fields; the two bronze shells stay reachable only through
     * vessel.
     */
    public final ModelPart glass0;
    public final ModelPart glass45;

    /**
     * Resolves parts in the nesting createLayer builds: body under root, vessel under body, and
     * both glass shells under vessel. Each string must match the one used in createLayer.
     */
    public IchorVesselModel(final ModelPart root) {
        this.body = root.m_171324_("body");
        this.vessel = this.body.m_171324_("vessel");
        this.glass0 = this.vessel.m_171324_("glass_0");
        this.glass45 = this.vessel.m_171324_("glass_45");
    }

    /**
     * body gets no cubes and a zero pose and serves only as the parent of vessel.
     */
    public static LayerDefinition createLayer() {
        final var mesh = new MeshDefinition();
        final var root = mesh.m_171576_();

        final var body = bone(root, "body",
                0f, 0f, 0f, 0f, 0f, 0f, CubeListBuilder.m_171558_());
        final var vessel = bone(body, "vessel",
                CENTRE[0], CENTRE[1], CENTRE[2], 0f, 0f, 0f, CubeListBuilder.m_171558_());

        // Cubes come in pairs with swapped x and z extents (for example 2.85 × 1.737 and 1.737 ×
        // 2.85), giving a cross at each height. Each negative CubeDeformation shrinks the drawn
        // box by that amount on every side, so 2.85 with -0.475 draws 2.85 - 0.95 = 1.9 wide. The
        // last six cubes are two side pieces reflected about x = 0, one from 0.8 to 3.15 and the
        // other from -3.15 to -0.8.
        final var bronzeV = CubeListBuilder.m_171558_()
                .m_171514_(94, 61).m_171555_(false).m_171488_(-1.425F, -3.675F, -0.8685F, 2.85F, 1.13F, 1.737F, new CubeDeformation(-0.475F))
                .m_171514_(25, 65).m_171555_(false).m_171488_(-0.8685F, -3.655F, -1.425F, 1.737F, 1.13F, 2.85F, new CubeDeformation(-0.475F))
                .m_171514_(47, 64).m_171555_(false).m_171488_(-2.0625F, -3.8075F, -1.257F, 4.125F, 2.175F, 2.5141F, new CubeDeformation(-0.6875F))
                .m_171514_(71, 44).m_171555_(false).m_171488_(-1.257F, -3.7875F, -2.0625F, 2.5141F, 2.175F, 4.125F, new CubeDeformation(-0.6875F))
                .m_171514_(62, 65).m_171555_(false).m_171488_(-1.875F, -3.045F, -1.1427F, 3.75F, 1.52F, 2.2855F, new CubeDeformation(-0.625F))
                .m_171514_(52, 51).m_171555_(false).m_171488_(-1.1427F, -3.025F, -1.875F, 2.2855F, 1.52F, 3.75F, new CubeDeformation(-0.625F))
                .m_171514_(116, 61).m_171555_(false).m_171488_(-1.425F, -2.725F, -0.8685F, 2.85F, 1.22F, 1.737F, new CubeDeformation(-0.475F))
                .m_171514_(14, 64).m_171555_(false).m_171488_(-0.8685F, -2.705F, -1.425F, 1.737F, 1.22F, 2.85F, new CubeDeformation(-0.475F))
                .m_171514_(14, 59).m_171555_(false).m_171488_(-1.875F, -2.705F, -1.1427F, 3.75F, 1.71F, 2.2855F, new CubeDeformation(-0.625F))
                .m_171514_(80, 53).m_171555_(false).m_171488_(-1.1427F, -2.685F, -1.875F, 2.2855F, 1.71F, 3.75F, new CubeDeformation(-0.625F))
                .m_171514_(106, 44).m_171555_(false).m_171488_(-2.7F, -2.62F, -1.6456F, 5.4F, 2.5F, 3.2911F, new CubeDeformation(-0.9F))
                .m_171514_(109, 0).m_171555_(false).m_171488_(-1.6331F, -2.5875F, -2.6375F, 3.2661F, 2.475F, 5.325F, new CubeDeformation(-0.8875F))
                .m_171514_(47, 58).m_171555_(false).m_171488_(-2.175F, 0.395F, -1.3256F, 4.35F, 1.88F, 2.6512F, new CubeDeformation(-0.725F))
                .m_171514_(19, 44).m_171555_(false).m_171488_(-1.3256F, 0.375F, -2.175F, 2.6512F, 1.92F, 4.35F, new CubeDeformation(-0.725F))
                .m_171514_(35, 44).m_171555_(false).m_171488_(-2.595F, 0.605F, -1.5898F, 5.19F, 2.66F, 3.1797F, new CubeDeformation(-0.865F))
                .m_171514_(106, 27).m_171555_(false).m_171488_(-1.5998F, 0.615F, -2.625F, 3.1997F, 2.64F, 5.25F, new CubeDeformation(-0.875F))
                .m_171514_(101, 51).m_171555_(false).m_171488_(0.8F, -2.35F, -1.4F, 2.35F, 5.7F, 2.8F, new CubeDeformation(-0.95F))
                .m_171514_(94, 53).m_171555_(false).m_171488_(1.33F, -1.79F, -0.84F, 1.22F, 1.0F, 1.68F, new CubeDeformation(-0.37F))
                .m_171514_(76, 66).m_171555_(false).m_171488_(1.43F, 1.32F, -0.72F, 1.0F, 1.31F, 1.44F, new CubeDeformation(-0.25F))
                .m_171514_(113, 51).m_171555_(false).m_171488_(-3.15F, -2.35F, -1.4F, 2.35F, 5.7F, 2.8F, new CubeDeformation(-0.95F))
                .m_171514_(94, 57).m_171555_(false).m_171488_(-2.55F, -1.79F, -0.84F, 1.22F, 1.0F, 1.68F, new CubeDeformation(-0.37F))
                .m_171514_(82, 66).m_171555_(false).m_171488_(-2.43F, 1.32F, -0.72F, 1.0F, 1.31F, 1.44F, new CubeDeformation(-0.25F));
        // Straight bronze shell. Its zero offset and rotation place its cubes directly around
        // CENTRE.
        bone(vessel, "vessel_bronze_0", 0f, 0f, 0f, 0f, 0f, 0f, bronzeV);

        // The two largest boxes have nominal sizes near 11 units and are shrunk by about 4.1 per
        // side, so they draw about 3.3 across. Their texture area still follows the larger nominal
        // size.
        final var glassMap = CubeListBuilder.m_171558_()
                .m_171514_(35, 51).m_171555_(false).m_171488_(-2.4245F, -2.0245F, -1.5458F, 4.849F, 2.199F, 3.0916F, new CubeDeformation(-0.9245F))
                .m_171514_(88, 18).m_171555_(false).m_171488_(-1.6418F, -2.1005F, -2.5205F, 3.2836F, 2.391F, 5.041F, new CubeDeformation(-1.0205F))
                .m_171514_(0, 23).m_171555_(false).m_171488_(-5.737F, -4.917F, -4.7704F, 11.474F, 9.754F, 9.5409F, new CubeDeformation(-4.087F))
                .m_171514_(0, 0).m_171555_(false).m_171488_(-4.8039F, -4.9305F, -5.7705F, 9.6079F, 9.821F, 11.541F, new CubeDeformation(-4.1205F))
                .m_171514_(88, 0).m_171555_(false).m_171488_(-2.899F, -0.729F, -2.0203F, 5.798F, 3.278F, 4.0406F, new CubeDeformation(-1.399F))
                .m_171514_(107, 9).m_171555_(false).m_171488_(-1.7213F, -0.41F, -2.6F, 3.4426F, 2.64F, 5.2F, new CubeDeformation(-1.1F));

        // Straight glass shell, kept as field glass0.
        bone(vessel, "glass_0", 0f, 0f, 0f, 0f, 0f, 0f, glassMap);

        // Turned bronze shell with mostly the same cross layers as bronzeV, but each y is 0.04
        // larger (-3.635 against -3.675), so faces of the overlapping copies do not share a plane.
        // It has no counterpart to bronzeV's six side-piece cubes.
        bone(vessel, "vessel_bronze_45", 0f, 0f, 0f, 0f, 0.7854F, 0f, CubeListBuilder.m_171558_()
                .m_171514_(105, 61).m_171555_(false)
                .m_171488_(-1.425F, -3.635F, -0.8685F, 2.85F, 1.13F, 1.737F, new CubeDeformation(-0.475F))
                .m_171514_(36, 65).m_171555_(false)
                .m_171488_(-0.8685F, -3.615F, -1.425F, 1.737F, 1.13F, 2.85F, new CubeDeformation(-0.475F))
                .m_171514_(79, 60).m_171555_(false)
                .m_171488_(-2.0625F, -3.7675F, -1.257F, 4.125F, 2.175F, 2.5141F, new CubeDeformation(-0.6875F))
                .m_171514_(86, 45).m_171555_(false)
                .m_171488_(-1.257F, -3.7475F, -2.0625F, 2.5141F, 2.175F, 4.125F, new CubeDeformation(-0.6875F))
                .m_171514_(0, 59).m_171555_(false)
                .m_171488_(-1.875F, -3.005F, -1.1427F, 3.75F, 1.52F, 2.2855F, new CubeDeformation(-0.625F))
                .m_171514_(66, 52).m_171555_(false)
                .m_171488_(-1.1427F, -2.985F, -1.875F, 2.2855F, 1.52F, 3.75F, new CubeDeformation(-0.625F))
                .m_171514_(94, 65).m_171555_(false)
                .m_171488_(-1.425F, -2.685F, -0.8685F, 2.85F, 1.22F, 1.737F, new CubeDeformation(-0.475F))
                .m_171514_(0, 69).m_171555_(false)
                .m_171488_(-0.8685F, -2.665F, -1.425F, 1.737F, 1.22F, 2.85F, new CubeDeformation(-0.475F))
                .m_171514_(0, 64).m_171555_(false)
                .m_171488_(-1.875F, -2.665F, -1.1427F, 3.75F, 1.71F, 2.2855F, new CubeDeformation(-0.625F))
                .m_171514_(33, 58).m_171555_(false)
                .m_171488_(-1.1427F, -2.645F, -1.875F, 2.2855F, 1.71F, 3.75F, new CubeDeformation(-0.625F))
                .m_171514_(0, 44).m_171555_(false)
                .m_171488_(-2.6823F, -2.5623F, -1.6279F, 5.2939F, 2.4646F, 3.2558F, new CubeDeformation(-0.8823F))
                .m_171514_(88, 9).m_171555_(false)
                .m_171488_(-1.6279F, -2.5423F, -2.6116F, 3.2558F, 2.4646F, 5.2939F, new CubeDeformation(-0.8823F))
                .m_171514_(63, 59).m_171555_(false)
                .m_171488_(-2.175F, 0.355F, -1.3256F, 4.35F, 1.96F, 2.6512F, new CubeDeformation(-0.725F))
                .m_171514_(0, 51).m_171555_(false)
                .m_171488_(-1.3256F, 0.335F, -2.175F, 2.6512F, 2.0F, 4.35F, new CubeDeformation(-0.725F))
                .m_171514_(53, 44).m_171555_(false)
                .m_171488_(-2.625F, 0.635F, -1.5998F, 5.25F, 2.6F, 3.1997F, new CubeDeformation(-0.875F))
                .m_171514_(88, 36).m_171555_(false)
                .m_171488_(-1.5998F, 0.655F, -2.625F, 3.1997F, 2.56F, 5.25F, new CubeDeformation(-0.875F)));

        // Glass cubes for the turned shell, again with y values 0.04 larger than glassMap's
        // (-1.9845 against -2.0245) and with their own texture offsets. The last two boxes differ
        // in size from glassMap's last two.
        final var glassMapDiag = CubeListBuilder.m_171558_()
                .m_171514_(16, 52).m_171555_(false).m_171488_(-2.4245F, -1.9845F, -1.5458F, 4.849F, 2.199F, 3.0916F, new CubeDeformation(-0.9245F))
                .m_171514_(106, 18).m_171555_(false).m_171488_(-1.6418F, -2.0605F, -2.5205F, 3.2836F, 2.391F, 5.041F, new CubeDeformation(-1.0205F))
                .m_171514_(44, 23).m_171555_(false).m_171488_(-5.737F, -4.877F, -4.7704F, 11.474F, 9.754F, 9.5409F, new CubeDeformation(-4.087F))
                .m_171514_(44, 0).m_171555_(false).m_171488_(-4.8039F, -4.8905F, -5.7705F, 9.6079F, 9.821F, 11.541F, new CubeDeformation(-4.1205F))
                .m_171514_(106, 36).m_171555_(false).m_171488_(-2.662F, -0.452F, -1.7833F, 5.324F, 2.724F, 3.5666F, new CubeDeformation(-1.162F))
                .m_171514_(88, 27).m_171555_(false).m_171488_(-1.6418F, -0.2905F, -2.5205F, 3.2836F, 2.401F, 5.041F, new CubeDeformation(-1.0205F));
        // Turned glass shell, kept as field glass45.
        bone(vessel, "glass_45", 0f, 0f, 0f, 0f, 0.7854F, 0f, glassMapDiag);

        // Pairs the finished mesh with the 128 by 128 sheet size declared above.
        return LayerDefinition.m_171565_(mesh, TEXTURE_WIDTH, TEXTURE_HEIGHT);
    }

    /**
     * Adds a named child under parent with the given cubes and a pose built from an offset plus
     * three rotations. It returns the new part so that further children can hang from it.
     */
    private static PartDefinition bone(final PartDefinition parent, final String name,
            final float x, final float y, final float z,
            final float xRot, final float yRot, final float zRot, final CubeListBuilder cubes) {
        return parent.m_171599_(name, cubes, PartPose.m_171423_(x, y, z, xRot, yRot, zRot));
    }
}
