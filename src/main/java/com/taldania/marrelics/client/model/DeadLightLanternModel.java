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
 * The Lantern of Dead Light, worn at the right hip: a hook clipped to the belt, a ring at its end,
 * and the lantern hanging from the ring.
 *
 * <p>Everything hangs under a "body" part with no cubes of its own, placed in the wearer's body
 * space (DeadLightLanternRenderer applies the body transform), so ViewCull can judge the hook, the
 * ring and the lantern as separate pieces. DeadLightLanternVisuals moves the parts on every draw:
 * it puts the hook's foot on the surface of what the wearer has on and aims and stretches the hook
 * at {@link #PIVOT}, turns the ring with it, swings the lantern about the pivot and twists its
 * spinning part. All lengths are in model units (pixels).
 */
public final class DeadLightLanternModel {

    /**
     * Identifies this layer by the namespace "marrelics", the path "dead_light_lantern" and the
     * layer name "main"; ClientEvents registers createLayer under it.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("marrelics", "dead_light_lantern"), "main");

    /**
     * All UVs used in createLayer fit inside 32 by 32.
     */
    private static final int TEXTURE_WIDTH = 32;
    private static final int TEXTURE_HEIGHT = 32;
    /** Boxes are not grown. */
    private static final CubeDeformation NONE = new CubeDeformation(0.0F);

    /**
     * Where the hook's foot sits on the belt, at the body's right front corner, in body space: on
     * the surface of a chestplate (the body box grown by 1). DeadLightLanternVisuals moves it in
     * along x and z for leggings or bare skin.
     */
    public static final float[] HOOK_FOOT = {-5.0F, 10.5F, -3.0F};
    /**
     * The ring the lantern hangs from: out and forward of the foot, as far as the hook is
     * modelled long (1.85).
     */
    public static final float[] PIVOT = {-6.3F, 10.5F, -4.3F};
    /** The flame inside the glass, straight below the pivot. */
    public static final float[] CORE = {-6.3F, 14.0F, -4.3F};

    /** The hook's modelled length along -z; DeadLightLanternVisuals stretches it by reach / 1.85. */
    private static final float HOOK_LENGTH = 1.85F;

    /** The part that holds every piece; it has no cubes. */
    public final ModelPart body;
    /** The belt hook, pivoted at its foot and reaching along -z. */
    public final ModelPart hook;
    /** The ring at the pivot, turned to follow the hook. */
    public final ModelPart ring;
    /** The lantern, pivoted at the ring; swings about x and z. */
    public final ModelPart lantern;
    /** The cap, glass, base and flame under the lantern, twisting about y. */
    public final ModelPart spin;

    /** Expects the root of a mesh baked from createLayer; the names match those made there. */
    public DeadLightLanternModel(ModelPart root) {
        this.body = root.m_171324_("body");
        this.hook = this.body.m_171324_("hook");
        this.ring = this.body.m_171324_("ring");
        this.lantern = this.body.m_171324_("lantern");
        // spin is a child of the lantern, so it swings with the lantern and only adds its own
        // twist.
        this.spin = this.lantern.m_171324_("spin");
    }

    /**
     * Builds the lantern: body, then hook, ring and lantern as body's pieces, and the spinning
     * part under the lantern. The lantern's parts are given relative to the pivot, so a swing
     * turns them about the ring.
     */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // The body has no cubes and a zero pose; the renderer supplies the body transform.
        PartDefinition body = mesh.m_171576_().m_171599_("body", CubeListBuilder.m_171558_(), PartPose.f_171404_);

        // A thin rod from the foot along -z; its length is the one the stretch is measured against.
        body.m_171599_("hook", CubeListBuilder.m_171558_()
                        .m_171514_(14, 4).m_171488_(-0.35F, -0.35F, -HOOK_LENGTH, 0.7F, 0.7F, HOOK_LENGTH, NONE),
                PartPose.m_171423_(HOOK_FOOT[0], HOOK_FOOT[1], HOOK_FOOT[2], 0.0F, 0.0F, 0.0F));

        // A small square loop standing in the hook's plane: top and bottom bars, front and back posts.
        body.m_171599_("ring", CubeListBuilder.m_171558_()
                        .m_171514_(20, 4).m_171488_(-0.2F, -0.7F, -0.6F, 0.4F, 0.3F, 1.2F, NONE)
                        .m_171514_(24, 4).m_171488_(-0.2F, 0.4F, -0.6F, 0.4F, 0.3F, 1.2F, NONE)
                        .m_171514_(28, 4).m_171488_(-0.2F, -0.4F, -0.6F, 0.4F, 0.8F, 0.3F, NONE)
                        .m_171514_(28, 7).m_171488_(-0.2F, -0.4F, 0.3F, 0.4F, 0.8F, 0.3F, NONE),
                PartPose.m_171423_(PIVOT[0], PIVOT[1], PIVOT[2], 0.0F, 0.0F, 0.0F));

        // The bail: a bar through the ring and two side straps down to the cap.
        PartDefinition lantern = body.m_171599_("lantern", CubeListBuilder.m_171558_()
                        .m_171514_(0, 10).m_171488_(-1.0F, 0.1F, -0.2F, 2.0F, 0.4F, 0.4F, NONE)
                        .m_171514_(6, 10).m_171488_(-1.3F, 0.1F, -0.15F, 0.3F, 1.4F, 0.3F, NONE)
                        .m_171514_(8, 10).m_171488_(1.0F, 0.1F, -0.15F, 0.3F, 1.4F, 0.3F, NONE),
                PartPose.m_171423_(PIVOT[0], PIVOT[1], PIVOT[2], 0.0F, 0.0F, 0.0F));

        // Cap, glass cage, base and the flame at the core (3.5 below the pivot).
        lantern.m_171599_("spin", CubeListBuilder.m_171558_()
                        .m_171514_(0, 0).m_171488_(-1.5F, 1.25F, -1.5F, 3.0F, 0.75F, 3.0F, NONE)
                        .m_171514_(0, 4).m_171488_(-1.25F, 2.0F, -1.25F, 2.5F, 3.0F, 2.5F, NONE)
                        .m_171514_(12, 0).m_171488_(-1.5F, 5.0F, -1.5F, 3.0F, 0.75F, 3.0F, NONE)
                        .m_171514_(10, 4).m_171488_(-0.5F, CORE[1] - PIVOT[1] - 0.5F, -0.5F, 1.0F, 1.0F, 1.0F, NONE),
                PartPose.f_171404_);

        return LayerDefinition.m_171565_(mesh, TEXTURE_WIDTH, TEXTURE_HEIGHT);
    }
}
