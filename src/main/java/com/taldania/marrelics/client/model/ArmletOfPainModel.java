package com.taldania.marrelics.client.model;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * The Armlet of Pain: a cuff of four plates around the forearm with a heart stone on its outer
 * face, built once on the left arm and mirrored on the right.
 *
 * <p>It is a humanoid model so that Curios' {@code followBodyRotations} can copy the wearer's arm
 * poses onto it; only the two arms hold cubes, and the renderers draw one arm part at a time.
 * The cuff is modelled over a chestplate sleeve (the sleeve's outer face, grown by 1, is the
 * cuff's inner face); {@link #fit} pulls it in for a slim arm or a bare forearm. All lengths are
 * in model units (pixels), in the arm part's space.
 */
public class ArmletOfPainModel extends HumanoidModel<LivingEntity> {

    /**
     * Identifies this layer by the namespace "marrelics", the path "armlet_of_pain" and the layer
     * name "main"; ClientEvents registers createBodyLayer under it.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("marrelics", "armlet_of_pain"), "main");

    /**
     * All UVs used in addCuff fit inside 32 by 32; a larger atlas would misplace them.
     */
    private static final int TEXTURE_WIDTH = 32;
    private static final int TEXTURE_HEIGHT = 32;
    /** Boxes are not grown. */
    private static final CubeDeformation NONE = new CubeDeformation(0.0F);

    /** Height of the cuff's middle below the shoulder pivot; ArmletOfPainVisuals places the orb there. */
    private static final float BAND_Y = 6.9F;
    /** Outer and inner plates' x and z extent, sleeved; the front and back plates cover the corners. */
    private static final float SIDE_X = 4.5F;
    /**
     * The inner plate spans x -3 to -2 and the outer plate 4 to 5. That leaves x -2 to 4 inside
     * the cuff: the arm box, -1 to 3, grown by 1.
     */
    private static final float INNER_X = -2.5F;
    /**
     * The front plate spans z -4 to -3 and the back plate 3 to 4. That leaves z -3 to 3 inside:
     * the arm box, -2 to 2, grown by 1. The inside is therefore 6 by 6.
     */
    private static final float FRONT_Z = 3.5F;
    /** Middle of the arm across x (the arm box runs from -1 to 3 on the left arm). */
    private static final float MIDDLE_X = 1.0F;

    private final Cuff left;
    private final Cuff right;

    /** Expects the root of a mesh baked from createBodyLayer. */
    public ArmletOfPainModel(ModelPart root) {
        super(root);
        // The cuff parts are looked up by the names addCuff gives them, so a rename in one place
        // breaks the other.
        this.left = new Cuff(this.f_102812_.m_171324_("armlet"));
        this.right = new Cuff(this.f_102811_.m_171324_("armlet"));
    }

    /**
     * The seven humanoid parts, with vanilla pivots so the copied arm poses line up; only the arms
     * hold the cuff.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // HumanoidModel's constructor looks up all seven parts by name, so the empty parts must
        // still exist.
        root.m_171599_("head", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        root.m_171599_("hat", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        root.m_171599_("body", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        root.m_171599_("right_leg", CubeListBuilder.m_171558_(), PartPose.m_171423_(-1.9F, 12.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        root.m_171599_("left_leg", CubeListBuilder.m_171558_(), PartPose.m_171423_(1.9F, 12.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        addCuff(root.m_171599_("left_arm", CubeListBuilder.m_171558_(), PartPose.m_171423_(5.0F, 2.0F, 0.0F, 0.0F, 0.0F, 0.0F)), false);
        addCuff(root.m_171599_("right_arm", CubeListBuilder.m_171558_(), PartPose.m_171423_(-5.0F, 2.0F, 0.0F, 0.0F, 0.0F, 0.0F)), true);
        return LayerDefinition.m_171565_(mesh, TEXTURE_WIDTH, TEXTURE_HEIGHT);
    }

    /**
     * The cuff under one arm. Each plate's pivot is its own middle, so fit can slide a plate
     * in along its normal and shorten it about its middle. When mirrored, every x is negated
     * and every box reflected, so one set of numbers serves both arms.
     */
    private static void addCuff(PartDefinition arm, boolean mirrored) {
        float side = mirrored ? -1.0F : 1.0F;
        PartDefinition armlet = arm.m_171599_("armlet", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        // Outer plate, away from the body: 1 thick, 2 tall, 6 long.
        armlet.m_171599_("outer", box(mirrored, 0, 0, -0.5F, -1.0F, -3.0F, 1.0F, 2.0F, 6.0F),
                PartPose.m_171423_(side * SIDE_X, BAND_Y, 0.0F, 0.0F, 0.0F, 0.0F));
        // Inner plate, against the body.
        armlet.m_171599_("inner", box(mirrored, 14, 0, -0.5F, -1.0F, -3.0F, 1.0F, 2.0F, 6.0F),
                PartPose.m_171423_(side * INNER_X, BAND_Y, 0.0F, 0.0F, 0.0F, 0.0F));
        // Front and back plates, 8 wide, so their ends close the corners.
        armlet.m_171599_("front", box(mirrored, 0, 8, -4.0F, -1.0F, -0.5F, 8.0F, 2.0F, 1.0F),
                PartPose.m_171423_(side * MIDDLE_X, BAND_Y, -FRONT_Z, 0.0F, 0.0F, 0.0F));
        // Centred at x = 1 and 8 wide, the front and back plates span -3 to 5. That covers the
        // full thickness of the inner and outer plates.
        armlet.m_171599_("back", box(mirrored, 0, 11, -4.0F, -1.0F, -0.5F, 8.0F, 2.0F, 1.0F),
                PartPose.m_171423_(side * MIDDLE_X, BAND_Y, FRONT_Z, 0.0F, 0.0F, 0.0F));
        // The heart stone, set into the outer plate's face at x = 5.
        armlet.m_171599_("heart", box(mirrored, 18, 8, -0.25F, -0.75F, -0.75F, 0.75F, 1.5F, 1.5F),
                PartPose.m_171423_(side * (SIDE_X + 0.5F), BAND_Y, 0.0F, 0.0F, 0.0F, 0.0F));
    }

    /** One box, reflected across x = 0 when mirrored (x becomes -x - width), texture mirrored too. */
    private static CubeListBuilder box(boolean mirrored, int u, int v, float x, float y, float z,
                                       float width, float height, float depth) {
        // The box x to x + width becomes -x - width to -x. For example, the heart's -0.25 to 0.5
        // becomes -0.5 to 0.25.
        return CubeListBuilder.m_171558_().m_171514_(u, v).m_171555_(mirrored)
                .m_171488_(mirrored ? -x - width : x, y, z, width, height, depth, NONE);
    }

    /**
     * Fits the cuff of one arm to the wearer: back to the sleeved rest pose, then half a pixel
     * toward the body for a slim arm, and each plate 1 pixel in (the plates shortened to match)
     * for a bare forearm. ArmletOfPainVisuals.fit computes the orb's place with the same numbers.
     */
    public void fit(boolean left, boolean bareWrist, boolean slim) {
        Cuff cuff = left ? this.left : this.right;
        // The left arm's outward side is +x and the right arm's is -x, matching side in addCuff.
        float side = left ? 1.0F : -1.0F;
        // Every fit starts from rest, so repeated calls do not pile up offsets or scales.
        cuff.rest();
        // A slim arm moves the whole cuff half a pixel toward the body; for the left arm, x goes
        // from 0 to -0.5.
        cuff.armlet.f_104200_ += side * (slim ? -0.5F : 0.0F);
        if (!bareWrist) return;
        // The outer plate goes from 4.5 to 3.5, now spanning 3 to 4, and the heart moves with it.
        cuff.outer.f_104200_ -= side;
        // The inner plate goes from -2.5 to -1.5, now spanning -2 to -1.
        cuff.inner.f_104200_ += side;
        cuff.heart.f_104200_ -= side;
        // The front and back plates move from z ∓3.5 to ∓2.5. The inside is now x -1 to 3 by z -2
        // to 2, which is the bare arm box.
        cuff.front.f_104202_ += 1.0F;
        cuff.back.f_104202_ -= 1.0F;
        // The ring's inside shrinks from 6 by 6 to 4 by 4, so the plates between the corners do
        // too: the sides from 6 to 4 long, the front and back from 8 to 6 wide.
        cuff.outer.f_233555_ = cuff.inner.f_233555_ = 4.0F / 6.0F;
        // The plates scale about their own middles, so the front stays centred at 1 and spans -2
        // to 4. That still closes the corners.
        cuff.front.f_233553_ = cuff.back.f_233553_ = 6.0F / 8.0F;
    }

    /** The cuff's parts under one arm. */
    private static final class Cuff {
        final ModelPart armlet;
        final ModelPart outer;
        final ModelPart inner;
        final ModelPart front;
        final ModelPart back;
        final ModelPart heart;

        Cuff(ModelPart armlet) {
            this.armlet = armlet;
            this.outer = armlet.m_171324_("outer");
            this.inner = armlet.m_171324_("inner");
            this.front = armlet.m_171324_("front");
            this.back = armlet.m_171324_("back");
            this.heart = armlet.m_171324_("heart");
        }

        /** Every part back to its baked pose and full size. */
        void rest() {
            // Scales are reset along with poses, because fit sets scales on some parts only and
            // they would otherwise persist.
            for (ModelPart part : new ModelPart[] {armlet, outer, inner, front, back, heart}) {
                part.m_233569_();
                part.f_233553_ = part.f_233554_ = part.f_233555_ = 1.0F;
            }
        }
    }
}
