/*
 * Builds the layer definition for a cloak clasp: a brooch, a collar bar on each side with folds,
 * and arches of drapes at the back and front. createBodyLayer creates two empty root children,
 * left and right, and runs addClasp on each, with mirroring on for right. The mirror flag travels
 * through Side and Cubes: Side negates each pose's x offset and its y and z rotations, and Cubes
 * reflects every box about x = 0 and hands the flag to the builder. The collar and drapes are
 * symmetric about x = 0, so in right only the brooch lands on the opposite side.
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
 * Cloak clasp with a brooch and collar drapes, built once as "left" and once
 * mirrored as "right".
 */
public final class IllusionCapeClaspModel {
    /**
     * Identifies this model layer by the marrelics:illusion_cape_clasp location together with the
     * layer name main.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("marrelics", "illusion_cape_clasp"), "main");

    /**
     * Sheet size for the texture offsets passed to box, such as (58, 4).
     */
    public static final int TEXTURE_WIDTH = 64;
    public static final int TEXTURE_HEIGHT = 64;

    /**
     * Centre of the unmirrored brooch. Its boxes span x 1.60 to 3.60 (centre 2.6) and y 1.00 to
     * 5.50 (centre 3.25), and its front boxes start at z -4.65.
     */
    public static final float BROOCH_X = 2.6f;
    public static final float BROOCH_Y = 3.25f;
    public static final float BROOCH_Z = -4.65f;

    /**
     * Each field holds a complete clasp; right is the mirrored build.
     */
    public final ModelPart left;
    public final ModelPart right;

    /**
     * These names must match the two children created in createBodyLayer.
     */
    public IllusionCapeClaspModel(final ModelPart root) {
        this.left = root.m_171324_("left");
        this.right = root.m_171324_("right");
    }

    public static LayerDefinition createBodyLayer() {
        final var mesh = new MeshDefinition();
        final var root = mesh.m_171576_();

        // Both roots start with no cubes and a zero pose, so all of their geometry comes from
        // addClasp.
        addClasp(root.m_171599_(
                "left", CubeListBuilder.m_171558_(), PartPose.f_171404_), false);
        addClasp(root.m_171599_(
                "right", CubeListBuilder.m_171558_(), PartPose.f_171404_), true);
        return LayerDefinition.m_171565_(mesh, TEXTURE_WIDTH, TEXTURE_HEIGHT);
    }

    /**
     * Every box is added through Cubes.box and every pose through Side.bone, so the flag reaches
     * all of the geometry. A part added to body without going through side would not be mirrored.
     */
    private static void addClasp(final PartDefinition body, final boolean mirrored) {
        final var side = new Side(mirrored);

        // Small brooch pinning the fronts together.
        side.bone(body, "brooch", 0f, 0f, 0f, 0f, 0f, 0f, side.cubes()
                .box(58, 4, 1.60f, 1.00f, -3.55f, 2f, .5f, .5f, 0f)
                .box(14, 16, 1.60f, 1.00f, -4.30f, 2f, .5f, 1f, 0f)
                .box(28, 18, .85f, 1.50f, -3.55f, 3.5f, .5f, .5f, 0f)
                .box(11, 13, .85f, 1.50f, -4.30f, 3.5f, .5f, 1f, 0f)
                .box(21, 16, .60f, 2.00f, -3.55f, 4f, .5f, .5f, 0f)
                .box(50, 12, .60f, 2.00f, -4.30f, 4f, .5f, 1f, 0f)
                .box(26, 9, .35f, 2.50f, -3.55f, 4.5f, 1.5f, .5f, 0f)
                .box(38, 0, .35f, 2.50f, -4.30f, 4.5f, 1.5f, 1f, 0f)
                .box(31, 16, .60f, 4.00f, -3.55f, 4f, .5f, .5f, 0f)
                .box(0, 13, .60f, 4.00f, -4.30f, 4f, .5f, 1f, 0f)
                .box(48, 18, .85f, 4.50f, -3.55f, 3.5f, .5f, .5f, 0f)
                .box(50, 15, .85f, 4.50f, -4.30f, 3.5f, .5f, 1f, 0f)
                .box(58, 6, 1.60f, 5.00f, -3.55f, 2f, .5f, .5f, 0f)
                .box(41, 16, 1.60f, 5.00f, -4.30f, 2f, .5f, 1f, 0f)
                .box(21, 13, 1.85f, 1.75f, -4.65f, 1.5f, .5f, .5f, 0f)
                .box(57, 18, 1.60f, 2.25f, -4.65f, 2f, .5f, .5f, 0f)
                .box(21, 18, 1.35f, 2.75f, -4.65f, 2.5f, 1f, .5f, 0f)
                .box(0, 19, 1.60f, 3.75f, -4.65f, 2f, .5f, .5f, 0f)
                .box(6, 19, 1.85f, 4.25f, -4.65f, 1.5f, .5f, .5f, 0f));

        // Arch of drapes along the back of the collar.
        final var collarBack = side.bone(body, "collar_back", 0f, 0f, 0f, 0f, 0f, 0f, side.cubes());
        // Drapes come in matching pairs, such as x -4.65 tilted 0.2618 about z against 4.65 tilted
        // -0.2618. back_drape_2 is centred and unrotated, so the arch is symmetric about x = 0.
        side.bone(collarBack, "back_drape_0", -4.65f, .783f, 0f, 0f, 0f, .2618f, side.cubes().box(10, 9, -1.25f, -1f, 3.95f, 2.5f, 2f, 1f, 0f));
        side.bone(collarBack, "back_drape_1", -2.20f, 1.25f, 0f, 0f, 0f, .1222f, side.cubes().box(49, 4, -1.5f, -1f, 3.95f, 3f, 2f, 1f, 0f));
        side.bone(collarBack, "back_drape_2", 0f, 1.40f, 0f, 0f, 0f, 0f, side.cubes().box(57, 8, -1f, -1f, 3.94f, 2f, 2f, 1f, 0f));
        side.bone(collarBack, "back_drape_3", 2.20f, 1.25f, 0f, 0f, 0f, -.1222f, side.cubes().box(38, 8, -1.5f, -1f, 3.95f, 3f, 2f, 1f, 0f));
        side.bone(collarBack, "back_drape_4", 4.65f, .783f, 0f, 0f, 0f, -.2618f, side.cubes().box(18, 9, -1.25f, -1f, 3.95f, 2.5f, 2f, 1f, 0f));

        // Cloth folds around the neck opening.
        final var collarLeft = side.bone(body, "collar_left", 0f, 0f, 0f, 0f, 0f, 0f, side.cubes()
                .box(0, 0, 4.50f, -2.05f, -3.50f, 2f, 1f, 7f, 0f));
        // collar_left has a zero pose, so fold offsets such as 5.50 are in body's frame. The folds
        // tilt by +0.7854 and -0.7854 about x, and mirroring leaves those rotations unchanged.
        side.bone(collarLeft, "left_front_fold", 5.50f, -1.1661f, -3.6410f,
                .7854f, 0f, 0f, side.cubes().box(26, 12, -1f, -.5f, -.75f, 2f, 1f, 1.5f, 0f));
        side.bone(collarLeft, "left_back_fold", 5.50f, -.9929f, 3.8142f,
                -.7854f, 0f, 0f, side.cubes().box(0, 16, -1f, -.5f, -.5f, 2f, 1f, 1f, 0f));

        // This bar spans x -6.5 to -4.5, the reflection of collar_left's 4.5 to 6.5, so in the
        // mirrored build the two bars trade places.
        final var collarRight = side.bone(body, "collar_right", 0f, 0f, 0f, 0f, 0f, 0f, side.cubes()
                .box(19, 0, -6.50f, -2.05f, -3.50f, 2f, 1f, 7f, 0f));
        side.bone(collarRight, "right_front_fold", -5.50f, -1.1661f, -3.6410f,
                .7854f, 0f, 0f, side.cubes().box(34, 12, -1f, -.5f, -.75f, 2f, 1f, 1.5f, 0f));
        side.bone(collarRight, "right_back_fold", -5.50f, -.9929f, 3.8142f,
                -.7854f, 0f, 0f, side.cubes().box(7, 16, -1f, -.5f, -.5f, 2f, 1f, 1f, 0f));

        // Arch of drapes along the front of the collar.
        final var collarFront = side.bone(body, "collar_front", 0f, 0f, 0f, 0f, 0f, 0f, side.cubes());
        // Box z steps from -4.07 at the ends to -4.05 in the middle, so the front faces of
        // neighbouring drapes do not lie in the same plane.
        side.bone(collarFront, "front_drape_0", -4.9264f, .6192f, 0f, 0f, 0f, 1.1867f, side.cubes().box(47, 8, -1.75f, -.75f, -4.07f, 3.5f, 1.5f, 1f, 0f));
        side.bone(collarFront, "front_drape_1", -2.6294f, 2.3422f, 0f, 0f, 0f, .1745f, side.cubes().box(50, 0, -2f, -.75f, -4.06f, 4f, 1.5f, 1f, 0f));
        side.bone(collarFront, "front_drape_2", 0f, 2.6461f, 0f, 0f, 0f, 0f, side.cubes().box(42, 12, -1.25f, -.75f, -4.05f, 2.5f, 1.5f, 1f, 0f));
        side.bone(collarFront, "front_drape_3", 2.6294f, 2.3422f, 0f, 0f, 0f, -.1745f, side.cubes().box(38, 4, -2f, -.75f, -4.06f, 4f, 1.5f, 1f, 0f));
        side.bone(collarFront, "front_drape_4", 4.9264f, .6192f, 0f, 0f, 0f, -1.1867f, side.cubes().box(0, 9, -1.75f, -.75f, -4.07f, 3.5f, 1.5f, 1f, 0f));
    }

    /**
     * Holds the mirror flag for one clasp build and passes it to every Cubes list it creates.
     */
    private record Side(boolean mirrored) {
        Cubes cubes() {
            return new Cubes(mirrored);
        }

        // Mirroring flips the x offset and the y/z rotations.
        PartDefinition bone(final PartDefinition parent, final String name,
                            final float x, final float y, final float z,
                            final float xRot, final float yRot, final float zRot,
                            final Cubes cubes) {
            // With mirrored true, an x offset of 2.20 becomes -2.20 and a z tilt of -0.1222
            // becomes 0.1222. The y and z offsets and the x rotation stay as they are, which is
            // what reflecting a pose across x = 0 requires.
            final float side = mirrored ? -1f : 1f;
            return parent.m_171599_(name, cubes.builder,
                    PartPose.m_171423_(
                            side * x, y, z, xRot, side * yRot, side * zRot));
        }
    }

    /**
     * Each Side.cubes call creates a fresh builder, so every part gets its own cube list; box
     * returns this for chaining.
     */
    private static final class Cubes {
        private final CubeListBuilder builder = CubeListBuilder.m_171558_();
        private final boolean mirrored;

        private Cubes(final boolean mirrored) {
            this.mirrored = mirrored;
        }

        Cubes box(final int u, final int v,
                  final float x, final float y, final float z,
                  final float width, final float height, final float depth,
                  final float grow) {
            // When mirrored, the box's low x edge becomes -x - width, so it covers the reflected
            // span. For example, x 1.60 with width 2 covers 1.60 to 3.60 and mirrors to -3.60 to
            // -1.60.
            builder.m_171514_(u, v)
                    .m_171555_(mirrored)
                    .m_171488_(mirrored ? -x - width : x, y, z, width, height, depth,
                            new CubeDeformation(grow));
            return this;
        }
    }
}
