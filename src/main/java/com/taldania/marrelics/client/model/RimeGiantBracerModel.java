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
 * The Rime Giant's Bracer: a broad band of four ice plates around the forearm, with ice spikes
 * and small teeth standing out of its outer, front and back faces. Built on the left arm and
 * mirrored on the right.
 *
 * <p>It is a humanoid model so that Curios' {@code followBodyRotations} can copy the wearer's arm
 * poses onto it; only the two arms hold cubes. The band is modelled over a chestplate sleeve;
 * {@link #fit} pulls it in for a slim arm or a bare forearm. All lengths are in model units
 * (pixels), in the arm part's space.
 *
 * <p>Each spike and tooth is its own part, pivoted where it leaves the band and tilted upward.
 * Their tips are published for the strike effects: {@link #TIPS} (where each tip stands on the
 * left arm, sleeved), {@link #TIP_STEPS} (how far it moves for a bare forearm) and
 * {@link #TIP_SPIKES} (its spike number). Spikes are numbered 1 to 12, so the frost map and the
 * strike timing (RimeGiantBracerClientState) can address them; a tooth carries a number above 12.
 */
public class RimeGiantBracerModel extends HumanoidModel<LivingEntity> {

    /**
     * Identifies this layer by the namespace "marrelics", the path "rime_giant_bracer" and the
     * layer name "main"; ClientEvents registers createBodyLayer under it.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("marrelics", "rime_giant_bracer"), "main");

    /**
     * The texture is 64 by 32, and every u, v below must fit inside it. The plates fill the top
     * rows: the back plate's unfolded box is 2 × (0.75 + 7.5) = 16.5 wide from u 45, ending at
     * 61.5. The plates are up to 6 + 5 = 11 tall, which is why the spikes start at v 11.
     */
    private static final int TEXTURE_WIDTH = 64;
    private static final int TEXTURE_HEIGHT = 32;
    /** Boxes are not grown. */
    private static final CubeDeformation NONE = new CubeDeformation(0.0F);

    /** Middle of the band below the shoulder pivot; the band is 5 tall, over the forearm. */
    private static final float BAND_Y = 7.0F;
    /** Middles of the outer and inner plates (0.75 thick), and of the front and back ones. */
    private static final float OUTER_X = 4.375F;
    /**
     * The inner plate spans -2.75 to -2 and the outer plate 4 to 4.75, leaving 6 across inside,
     * centred on MIDDLE_X. The front plate spans z -3.75 to -3, leaving 6 deep. This is the "6 by
     * 6" that fit shrinks to the 4 by 4 arm box.
     */
    private static final float INNER_X = -2.375F;
    private static final float FRONT_Z = 3.375F;
    /** Middle of the arm across x (the arm box runs from -1 to 3 on the left arm). */
    private static final float MIDDLE_X = 1.0F;

    /** The faces a spike can stand on, with the direction it leaves the band. */
    private enum Face {
        /**
         * Each face's step points inward, toward the arm, matching the plate moves in fit. The
         * outer plate sits at +x, so it steps -x. The front sits at -z, so it steps +z. Only the
         * left-arm sign is stored; fit multiplies dx by side.
         */
        OUTER(-1.0F, 0.0F),
        FRONT(0.0F, 1.0F),
        BACK(0.0F, -1.0F);

        /** How a spike on this face moves for a bare forearm: the face's plate moves 1 in. */
        final float bareX;
        final float bareZ;

        Face(float bareX, float bareZ) {
            this.bareX = bareX;
            this.bareZ = bareZ;
        }
    }

    /**
     * One spike or tooth: its number, face, where it leaves the band, its length, its upward tilt
     * (radians; a tilt about z on the outer face, about x on the front and back) and the texture
     * offsets of its thick base and thin point.
     */
    private record Spike(int number, Face face, float x, float y, float z, float length, float tilt,
                         int baseU, int baseV, int pointU, int pointV) {
        /** The tip's place in the arm's space, on the left arm over a sleeve. */
        float[] tip() {
            // A negative tilt gives a negative rise, which lifts the tip, since model y grows
            // downward. This math must follow the boxes and rotations addSpike builds, or the
            // strike effects miss the rendered tips. Spike 2 (length 3.5, tilt -0.35) gives rise ≈
            // -1.20 and reach ≈ 3.29, so its tip is ≈ {8.04, 4.80, 0.75}.
            float rise = length * (float) Math.sin(tilt);
            float reach = length * (float) Math.cos(tilt);
            return switch (face) {
                case OUTER -> new float[] {x + reach, y + rise, z};
                case FRONT -> new float[] {x, y + rise, z - reach};
                case BACK -> new float[] {x, y - rise, z + reach};
            };
        }
    }

    /**
     * Order matters: TIPS, TIP_STEPS, TIP_SPIKES and Band.spikes are all indexed like this array.
     * Numbers must be unique, since each part name is built from one. This array is declared above
     * TIPS so that SPIKES.length is set when the array sizes are read.
     */
    private static final Spike[] SPIKES = {
            new Spike(1, Face.OUTER, 4.75F, 5.25F, -1.25F, 2.5F, -0.45F, 0, 11, 5, 11),
            new Spike(2, Face.OUTER, 4.75F, 6.0F, 0.75F, 3.5F, -0.35F, 9, 11, 15, 11),
            new Spike(3, Face.OUTER, 4.75F, 7.0F, -0.75F, 3.0F, -0.55F, 20, 11, 26, 11),
            new Spike(4, Face.OUTER, 4.75F, 8.0F, 1.25F, 2.25F, -0.3F, 30, 11, 35, 11),
            new Spike(5, Face.OUTER, 4.75F, 8.75F, -1.5F, 1.75F, -0.6F, 39, 11, 43, 11),
            new Spike(6, Face.OUTER, 4.75F, 4.75F, 1.5F, 1.5F, -0.5F, 46, 11, 50, 11),
            new Spike(7, Face.FRONT, 2.25F, 6.0F, -3.75F, 2.0F, -0.45F, 53, 11, 58, 11),
            new Spike(8, Face.FRONT, 0.0F, 8.0F, -3.75F, 1.5F, -0.35F, 0, 14, 4, 14),
            new Spike(9, Face.BACK, 2.25F, 6.5F, 3.75F, 2.0F, 0.45F, 7, 14, 12, 14),
            new Spike(10, Face.BACK, 0.0F, 8.5F, 3.75F, 1.5F, 0.35F, 15, 14, 19, 14),
            // Teeth: short, numbered past the spikes.
            new Spike(13, Face.OUTER, 4.75F, 9.25F, 0.5F, 0.75F, -0.3F, 22, 14, 25, 14),
            new Spike(14, Face.OUTER, 4.75F, 4.75F, -0.25F, 0.75F, -0.3F, 27, 14, 30, 14),
            new Spike(15, Face.FRONT, 3.25F, 9.0F, -3.75F, 0.75F, -0.3F, 32, 14, 35, 14),
            new Spike(16, Face.BACK, 3.25F, 9.0F, 3.75F, 0.75F, 0.3F, 37, 14, 40, 14),
    };

    /** {x, y, z} of each tip on the left arm over a sleeve; mirror x for the right arm. */
    public static final float[][] TIPS = new float[SPIKES.length][];
    /** {dx, dz} each tip moves for a bare forearm (left arm; mirror dx for the right). */
    public static final float[][] TIP_STEPS = new float[SPIKES.length][];
    /** The spike number of each tip (1 to 12), or a tooth's number above 12. */
    public static final int[] TIP_SPIKES = new int[SPIKES.length];

    static {
        // All three tables are filled from the same index, so entry i in each describes the same
        // spike.
        for (int i = 0; i < SPIKES.length; i++) {
            TIPS[i] = SPIKES[i].tip();
            TIP_STEPS[i] = new float[] {SPIKES[i].face().bareX, SPIKES[i].face().bareZ};
            TIP_SPIKES[i] = SPIKES[i].number();
        }
    }

    private final Band left;
    private final Band right;

    /** Expects the root of a mesh baked from createBodyLayer. */
    public RimeGiantBracerModel(ModelPart root) {
        super(root);
        // These "bracer" children exist only in a root baked from createBodyLayer.
        this.left = new Band(this.f_102812_.m_171324_("bracer"));
        this.right = new Band(this.f_102811_.m_171324_("bracer"));
    }

    /**
     * The seven humanoid parts, with vanilla pivots so the copied arm poses line up; only the arms
     * hold the bracer.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // Every humanoid part is created, even empty ones, because the humanoid super constructor
        // takes its parts from this root.
        root.m_171599_("head", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        root.m_171599_("hat", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        root.m_171599_("body", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        root.m_171599_("right_leg", CubeListBuilder.m_171558_(), PartPose.m_171423_(-1.9F, 12.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        root.m_171599_("left_leg", CubeListBuilder.m_171558_(), PartPose.m_171423_(1.9F, 12.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The numbers are written for the left arm; the right arm gets the mirrored copy.
        addBracer(root.m_171599_("left_arm", CubeListBuilder.m_171558_(), PartPose.m_171423_(5.0F, 2.0F, 0.0F, 0.0F, 0.0F, 0.0F)), false);
        addBracer(root.m_171599_("right_arm", CubeListBuilder.m_171558_(), PartPose.m_171423_(-5.0F, 2.0F, 0.0F, 0.0F, 0.0F, 0.0F)), true);
        return LayerDefinition.m_171565_(mesh, TEXTURE_WIDTH, TEXTURE_HEIGHT);
    }

    /**
     * The bracer under one arm. Each plate's pivot is its own middle, so fit can slide it in along
     * its normal and shorten it about its middle. When mirrored, every x offset, box and z tilt is
     * reflected, so one set of numbers serves both arms.
     */
    private static void addBracer(PartDefinition arm, boolean mirrored) {
        float side = mirrored ? -1.0F : 1.0F;
        PartDefinition bracer = arm.m_171599_("bracer", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        // Outer and inner plates: 0.75 thick, 5 tall, 6 long.
        bracer.m_171599_("outer", box(CubeListBuilder.m_171558_(), mirrored, 0, 0,
                        -0.375F, -2.5F, -3.0F, 0.75F, 5.0F, 6.0F),
                PartPose.m_171423_(side * OUTER_X, BAND_Y, 0.0F, 0.0F, 0.0F, 0.0F));
        bracer.m_171599_("inner", box(CubeListBuilder.m_171558_(), mirrored, 14, 0,
                        -0.375F, -2.5F, -3.0F, 0.75F, 5.0F, 6.0F),
                PartPose.m_171423_(side * INNER_X, BAND_Y, 0.0F, 0.0F, 0.0F, 0.0F));
        // Front and back plates, 7.5 wide, so their ends close the corners.
        bracer.m_171599_("front", box(CubeListBuilder.m_171558_(), mirrored, 28, 0,
                        -3.75F, -2.5F, -0.375F, 7.5F, 5.0F, 0.75F),
                PartPose.m_171423_(side * MIDDLE_X, BAND_Y, -FRONT_Z, 0.0F, 0.0F, 0.0F));
        // About x = 1, the 7.5 wide plate spans -2.75 to 4.75. This is exactly the outer faces of
        // the side plates, so the corners close.
        bracer.m_171599_("back", box(CubeListBuilder.m_171558_(), mirrored, 45, 0,
                        -3.75F, -2.5F, -0.375F, 7.5F, 5.0F, 0.75F),
                PartPose.m_171423_(side * MIDDLE_X, BAND_Y, FRONT_Z, 0.0F, 0.0F, 0.0F));
        for (Spike spike : SPIKES) {
            addSpike(bracer, spike, mirrored);
        }
    }

    /**
     * One spike: a thick base over 55% of its length and a thin point over the rest, along the
     * direction it leaves its face, with the tip at the full length from the pivot.
     */
    private static void addSpike(PartDefinition bracer, Spike spike, boolean mirrored) {
        float side = mirrored ? -1.0F : 1.0F;
        // For example, length 2.5 gives a base of 1.375 and a point of 1.125.
        float base = spike.length() * 0.55F;
        float point = spike.length() - base;
        CubeListBuilder cubes = CubeListBuilder.m_171558_();
        PartPose pose;
        switch (spike.face()) {
            case OUTER -> {
                // The box starts at the pivot and runs outward along +x. The 1-wide base and
                // 0.5-wide point are centred on the spike's axis.
                box(cubes, mirrored, spike.baseU(), spike.baseV(), 0.0F, -0.5F, -0.5F, base, 1.0F, 1.0F);
                box(cubes, mirrored, spike.pointU(), spike.pointV(), base, -0.25F, -0.25F, point, 0.5F, 0.5F);
                // A tilt about z lifts the point; reflecting x reverses it, so it is negated too.
                pose = PartPose.m_171423_(side * spike.x(), spike.y(), spike.z(), 0.0F, 0.0F, side * spike.tilt());
            }
            case FRONT -> {
                // Front spikes run toward -z from the pivot. The point box starts at -length and
                // ends at -base, where the base box begins.
                box(cubes, mirrored, spike.baseU(), spike.baseV(), -0.5F, -0.5F, -base, 1.0F, 1.0F, base);
                box(cubes, mirrored, spike.pointU(), spike.pointV(), -0.25F, -0.25F, -spike.length(), 0.5F, 0.5F, point);
                // Reflecting x does not change a tilt about x, so front and back tilts are not
                // multiplied by side.
                pose = PartPose.m_171423_(side * spike.x(), spike.y(), spike.z(), spike.tilt(), 0.0F, 0.0F);
            }
            // Only BACK reaches here; it is the FRONT layout turned to run toward +z.
            default -> {
                box(cubes, mirrored, spike.baseU(), spike.baseV(), -0.5F, -0.5F, 0.0F, 1.0F, 1.0F, base);
                box(cubes, mirrored, spike.pointU(), spike.pointV(), -0.25F, -0.25F, base, 0.5F, 0.5F, point);
                pose = PartPose.m_171423_(side * spike.x(), spike.y(), spike.z(), spike.tilt(), 0.0F, 0.0F);
            }
        }
        bracer.m_171599_(name(spike), cubes, pose);
    }

    private static String name(Spike spike) {
        return (spike.number() <= 12 ? "spike_" : "tooth_") + spike.number();
    }

    /** Adds one box, reflected across x = 0 when mirrored (x becomes -x - width), texture mirrored too. */
    private static CubeListBuilder box(CubeListBuilder cubes, boolean mirrored, int u, int v, float x, float y,
                                       float z, float width, float height, float depth) {
        // The mirror flag is set before every box because the builder keeps it for the boxes that
        // follow. For example, a spike base at x 0, 1.375 wide, becomes -1.375 to 0.
        return cubes.m_171514_(u, v).m_171555_(mirrored)
                .m_171488_(mirrored ? -x - width : x, y, z, width, height, depth, NONE);
    }

    /**
     * Fits the bracer of one arm to the wearer: back to the sleeved rest pose, then half a pixel
     * toward the body for a slim arm, and each plate 1 pixel in (the plates shortened to match,
     * the spikes riding along with their faces) for a bare forearm. RimeGiantBracerVisuals places
     * the tips and the flare with the same numbers.
     */
    public void fit(boolean left, boolean bare, boolean slim) {
        Band band = left ? this.left : this.right;
        float side = left ? 1.0F : -1.0F;
        // Every step below adds to the current pose. Restoring first keeps repeated calls per
        // frame from piling up offsets.
        band.rest();
        // For the left arm the body lies toward -x. Moving the parent bracer carries the plates
        // and spikes with it.
        band.bracer.f_104200_ += side * (slim ? -0.5F : 0.0F);
        if (!bare) return;
        // Each plate moves 1 toward the arm: the outer and inner plates along x by side, the front
        // and back plates along z.
        band.outer.f_104200_ -= side;
        band.inner.f_104200_ += side;
        band.front.f_104202_ += 1.0F;
        band.back.f_104202_ -= 1.0F;
        // The band's inside shrinks from 6 by 6 to 4 by 4, so the plates between the corners do
        // too: the sides from 6 to 4 long, the front and back from 7.5 to 5.5 wide.
        band.outer.f_233555_ = band.inner.f_233555_ = 4.0F / 6.0F;
        band.front.f_233553_ = band.back.f_233553_ = 5.5F / 7.5F;
        // These must be the same steps as TIP_STEPS, so the published tips stay on the moved
        // spikes.
        for (int i = 0; i < SPIKES.length; i++) {
            band.spikes[i].f_104200_ += side * TIP_STEPS[i][0];
            band.spikes[i].f_104202_ += TIP_STEPS[i][1];
        }
    }

    /** The bracer's parts under one arm. */
    private static final class Band {
        final ModelPart bracer;
        final ModelPart outer;
        final ModelPart inner;
        final ModelPart front;
        final ModelPart back;
        final ModelPart[] spikes = new ModelPart[SPIKES.length];

        /**
         * These names must match the ones addBracer and name use. Entry i of spikes pairs with
         * SPIKES[i].
         */
        Band(ModelPart bracer) {
            this.bracer = bracer;
            this.outer = bracer.m_171324_("outer");
            this.inner = bracer.m_171324_("inner");
            this.front = bracer.m_171324_("front");
            this.back = bracer.m_171324_("back");
            for (int i = 0; i < SPIKES.length; i++) {
                spikes[i] = bracer.m_171324_(name(SPIKES[i]));
            }
        }

        /** Every part back to its baked pose and full size. */
        void rest() {
            for (ModelPart part : new ModelPart[] {bracer, outer, inner, front, back}) {
                reset(part);
            }
            for (ModelPart spike : spikes) {
                reset(spike);
            }
        }

        private static void reset(ModelPart part) {
            part.m_233569_();
            // Scale is set back to 1 so a bare forearm's shortening does not carry into a later
            // sleeved fit.
            part.f_233553_ = part.f_233554_ = part.f_233555_ = 1.0F;
        }
    }
}
