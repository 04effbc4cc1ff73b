package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.taldania.marrelics.client.IllusionCapeClientState;
import com.taldania.marrelics.client.model.IllusionCapeClaspModel;
import com.taldania.marrelics.registry.ModItems;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;

import org.joml.Vector3f;
import org.joml.Vector4f;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;

/**
 * Shared textures, render types and geometry for the illusion cape; every member is static and the
 * class cannot be instantiated.
 */
public final class IllusionCapeVisuals {

    public static final ResourceLocation CLOTH = texture("illusion_cape_cloth");
    public static final ResourceLocation CLOTH_GLOW = texture("illusion_cape_cloth_glow");
    public static final ResourceLocation CLASP = texture("illusion_cape_clasp");
    public static final ResourceLocation CLASP_GLOW = texture("illusion_cape_clasp_glow");

    /* Tint of each ghost copy; the first drifts one way, the second the other. */
    private static final float[][] GHOSTS = {
            {1.0F, 0.26F, 0.36F},   // red
            {0.36F, 1.0F, 1.0F},    // cyan
    };

    /** Peak opacity of the ghost copies. */
    private static final float GHOST_ALPHA = 0.55F;

    /** Length of one glow breath cycle, in ticks. */
    private static final int BREATH_TICKS = 80;

    /* Fit of the collar bands and brooch on a bare chest. */
    private static final float BARE_DROP = 1.0F;
    /**
     * The bare-chest fit narrows the collar bands by BARE_SCALE_X and BARE_SCALE_Z; BARE_SHIFT_Z
     * pushes them forward so they still sit on the chest.
     */
    private static final float BARE_SCALE_X = 0.8947368F;
    private static final float BARE_SCALE_Z = 0.71428573F;
    private static final float BARE_SHIFT_Z = 0.12857127F;
    private static final float BARE_BROOCH_IN = 1.0F;

    /* Collar bones that are refitted on a bare chest. */
    private static final String[] BANDS = {"collar_back", "collar_left", "collar_right", "collar_front"};

    /**
     * Built on first use and cleared by reload(), so it always matches the current baked layer.
     */
    private static IllusionCapeClaspModel clasp;

    /**
     * Per-side caches, index 0 for the left clasp and 1 for the right; claspLight, claspCull and
     * claspFaces fill them on demand.
     */
    private static final LitModel[] CLASP_LIGHT = new LitModel[2];
    private static final ViewCull[] CLASP_CULL = new ViewCull[2];
    private static final FacingModel[] CLASP_FACES = new FacingModel[2];

    private IllusionCapeVisuals() {
    }

    private static ResourceLocation texture(String name) {
        return new ResourceLocation("marrelics", "textures/entity/" + name + ".png");
    }

    /**
     * With Epic Fight loaded the cape gets its own curio renderer;
     * otherwise the plain one is registered.
     */
    public static void registerRenderer() {
        if (ModList.get().isLoaded("epicfight")) {
            IllusionCapeEpicFight.registerCurioRenderer();
        } else {
            CuriosRendererRegistry.register(ModItems.ILLUSION_CAPE.get(), IllusionCapeRenderer::new);
        }
    }

    /* Baked lazily from the clasp layer. */
    public static IllusionCapeClaspModel claspModel() {
        if (clasp == null) {
            clasp = new IllusionCapeClaspModel(Minecraft.m_91087_().m_167973_()
                    .m_171103_(IllusionCapeClaspModel.LAYER));
        }
        return clasp;
    }

    /** A resource reload re-bakes models, so every cache above is dropped with it. */
    public static void reload() {
        clasp = null;
        Arrays.fill(CLASP_LIGHT, null);
        Arrays.fill(CLASP_CULL, null);
        Arrays.fill(CLASP_FACES, null);
    }

    /**
     * Cached per side; it is built from whichever ModelPart claspModel() returns at that moment,
     * which is why reload() also clears this cache.
     */
    private static FacingModel claspFaces(boolean left) {
        int side = left ? 0 : 1;
        if (CLASP_FACES[side] == null) {
            CLASP_FACES[side] = FacingModel.of(left ? claspModel().left : claspModel().right, CLASP);
        }
        return CLASP_FACES[side];
    }

    private static ViewCull claspCull(boolean left) {
        int side = left ? 0 : 1;
        if (CLASP_CULL[side] == null) {
            // The cull takes a fresh body layer definition alongside the baked part and the side
            // name.
            CLASP_CULL[side] = ViewCull.of(IllusionCapeClaspModel.createBodyLayer(),
                left ? claspModel().left : claspModel().right, left ? "left" : "right");
        }
        return CLASP_CULL[side];
    }

    private static LitModel claspLight(boolean left) {
        int side = left ? 0 : 1;
        if (CLASP_LIGHT[side] == null) {
            // Glow lighting for one clasp side, using the opaque texels of the glow texture.
            CLASP_LIGHT[side] = LitModel.of(IllusionCapeClaspModel.createBodyLayer(),
                    left ? claspModel().left : claspModel().right, new String[]{left ? "left" : "right"},
                    LitModel.Texels.opaque(CLASP_GLOW));
        }
        return CLASP_LIGHT[side];
    }

    public static RenderType clothType() {
        return RenderType.m_110458_(CLOTH);
    }

    public static RenderType clothGlowType() {
        return IllusionCapeGlowRenderType.glow(CLOTH_GLOW);
    }

    public static RenderType clothGhostType() {
        return RenderType.m_110473_(CLOTH);
    }

    public static RenderType claspType() {
        return RenderType.m_110458_(CLASP);
    }

    public static RenderType claspGlowType() {
        return IllusionCapeGlowRenderType.glow(CLASP_GLOW);
    }

    public static RenderType claspGhostType() {
        return RenderType.m_110473_(CLASP);
    }

    /** Non-players and right-handed players wear the clasp on the left shoulder. */
    public static boolean onLeftShoulder(LivingEntity entity) {
        // Only a player whose main arm is left puts the clasp on the right shoulder.
        return !(entity instanceof Player player) || player.m_5737_() == HumanoidArm.RIGHT;
    }

    /** Shown unless the player is invisible or spectating, and only while the cape's curio slot is visible. */
    public static boolean shows(Player player) {
        if (player.m_20145_() || player.m_5833_()) {
            return false;
        }
        // False when the player has no curios inventory or no cape in a curio slot.
        return CuriosApi.getCuriosInventory(player).resolve()
                .flatMap(handler -> handler.findFirstCurio(ModItems.ILLUSION_CAPE.get()))
                .map(result -> result.slotContext().visible())
                .orElse(false);
    }

    /** The cloth is not drawn over an elytra. */
    public static boolean clothFits(LivingEntity entity) {
        return !entity.m_6844_(EquipmentSlot.CHEST).m_150930_(Items.f_42741_);
    }

    /** Anything in the chest slot counts as armour. */
    public static boolean armoured(LivingEntity entity) {
        return entity.m_21033_(EquipmentSlot.CHEST);
    }

    /*
     * First-person check for the camera entity: true when the point just
     * above the pose origin lands near the entity's body.
     */
    public static boolean seenFromInside(LivingEntity entity, PoseStack pose) {
        Minecraft client = Minecraft.m_91087_();
        // Only the camera entity can be seen from inside, and never while the camera is detached.
        if (entity != client.m_91288_() || client.f_91063_.m_109153_().m_90594_()) {
            return false;
        }
        // A point a quarter block above the pose origin, in homogeneous form so that the pose
        // translation is applied too.
        Vector4f point = new Vector4f(0, 0.25F, 0, 1);
        pose.m_85850_().m_252922_().transform(point);
        // Reuses the three-block distance test in toWorld, so a null there means the point is not
        // near the body.
        return toWorld(entity, new Vector3f(point.x(), point.y(), point.z())) != null;
    }

    /** The breath follows the world's game time. */
    public static float light(LivingEntity entity, float partialTicks) {
        // Phase runs from 0 to 1 over 80 ticks. For example, game time 100 with partial 0.5 gives
        // (20 + 0.5) / 80 ≈ 0.256.
        double t = (entity.m_9236_().m_46467_() % BREATH_TICKS + partialTicks) / BREATH_TICKS;
        // The breath swings between 0.48 and 0.80 around 0.64.
        float breath = 0.64F + 0.16F * (float) Math.sin(t * Math.PI * 2.0F);

        // A full tear adds 0.60, so the result is clamped to 1.
        return Math.min(1.0F, breath + 0.60F * IllusionCapeClientState.tear(entity, partialTicks));
    }

    public static float[] ghostColour(int ghost) {
        return GHOSTS[ghost];
    }

    public static float ghostAlpha(float tear) {
        // Ghosts start at 0.4 × 0.55 = 0.22 opacity and reach the 0.55 peak once the tear reaches
        // 0.6.
        return GHOST_ALPHA * Math.min(1.0F, 0.4F + tear);
    }

    /* Sideways offset of a ghost in blocks: the two ghosts drift apart as the tear grows, plus jitter. */
    public static float ghostShift(LivingEntity entity, float tear, int ghost, float partialTicks) {
        // Measured in model pixels: at tear 1 the base offset is ±2.4 pixels, plus up to half a
        // pixel of jitter for each unit of jitter.
        float pixels = (1.0F + 1.4F * tear) * (ghost == 0 ? 1.0F : -1.0F)
                + 0.5F * IllusionCapeClientState.jitter(entity, partialTicks, ghost);
        // Sixteen pixels make one block.
        return pixels / 16.0F;
    }

    /**
     * Draws one clasp half and returns the brooch position in view space,
     * or null during the shadow pass.
     */
    public static Vector3f drawClasp(LivingEntity entity, boolean left, PoseStack pose, MultiBufferSource buffers, int light,
                                 float glow, float tear, float partialTicks) {
        ModelPart part = left ? claspModel().left : claspModel().right;

        // seen from inside the body, the clasp takes its bare fit
        boolean shadow = ShaderPass.shadow();
        // The shadow pass skips the inside check, so shadows never take the bare fit just because
        // the camera is in first person.
        boolean inside = !shadow && seenFromInside(entity, pose);
        boolean bare = !armoured(entity) || inside;
        // The fit has to be applied before any drawing, because it changes the shared ModelPart
        // transforms that every pass below reads.
        fitClasp(part, left, bare);

        ViewCull cull = claspCull(left);
        boolean seen = true;
        if (inside) {
            // In first person the cull decides which pieces stay visible. Otherwise it is reset to
            // show everything, since the cached cull keeps its state from the previous frame.
            seen = cull.judge(pose);
        } else {
            cull.showAll();
        }

        if (seen) {
            VertexConsumer base = buffers.m_6299_(claspType());
            FacingModel facing = claspFaces(left);
            cull.draw(pose, piece -> facing.render(piece, pose, base, light, OverlayTexture.f_118083_, shadow));
        }

        // The shadow pass only needs the base geometry; glow, ghosts and the brooch position are
        // skipped.
        if (shadow) {
            return null;
        }

        if (seen && glow > 0.01F) {
            VertexConsumer lit = buffers.m_6299_(claspGlowType());
            LitModel glowing = claspLight(left);
            cull.draw(pose, piece -> glowing.render(piece, pose, lit, 0xF000F0, OverlayTexture.f_118083_, glow, glow, glow, 1.0F));
        }

        if (tear > 0.01F) {
            float alpha = ghostAlpha(tear);
            for (int ghost = 0; ghost < GHOSTS.length; ghost++) {
                float[] colour = GHOSTS[ghost];
                // Each ghost's offset is pushed and popped so that it does not carry over to the
                // next ghost or to the brooch point.
                pose.m_85836_();
                pose.m_252880_(ghostShift(entity, tear, ghost, partialTicks), 0, 0);
                part.m_104306_(pose, buffers.m_6299_(claspGhostType()), 0xF000F0,
                        OverlayTexture.f_118083_, colour[0], colour[1], colour[2], alpha);
                pose.m_85849_();
            }
        }

        // brooch centre, following the bare fit when it applies
        float broochX = 2.6F * (bare ? BARE_SCALE_X : 1.0F);
        // Must match the brooch offsets in fitClasp. The brooch is mirrored on X by side, and the
        // bare fit moves it one pixel in both Y and Z.
        Vector4f point = new Vector4f((left ? broochX : -broochX) / 16.0F, (3.25F + (bare ? BARE_BROOCH_IN : 0.0F)) / 16.0F, (-4.65F + (bare ? BARE_BROOCH_IN : 0.0F)) / 16.0F, 1.0F);
        pose.m_85850_().m_252922_().transform(point);
        return new Vector3f(point.x(), point.y(), point.z());
    }

    /* Bare chest: the collar bands drop and shrink and the brooch moves with them; otherwise the default pose. */
    private static void fitClasp(ModelPart clasp, boolean left, boolean bare) {
        float side = left ? 1.0F : -1.0F;

        for (String name : BANDS) {
            ModelPart bone = clasp.m_171324_(name);
            if (bare) {
                place(bone, 0, BARE_DROP, BARE_SHIFT_Z, BARE_SCALE_X, BARE_SCALE_Z);
            } else {
                place(bone, 0, 0, 0, 1, 1);
            }
        }

        ModelPart brooch = clasp.m_171324_("brooch");
        if (bare) {
            // This moves the brooch inward by the same amount as the narrowing of the bands: 2.6 ×
            // (0.8947 − 1) ≈ −0.27 pixels, mirrored for the right side.
            place(brooch, side * 2.6F * (BARE_SCALE_X - 1.0F), 1.0F, 1.0F, 1.0F, 1.0F);
        } else {
            place(brooch, 0, 0, 0, 1, 1);
        }
    }

    /**
     * Overwrites the position and the X and Z scale of the bone, leaving its rotation and Y scale
     * untouched.
     */
    private static void place(ModelPart bone, float x, float y, float z, float scaleX, float scaleZ) {
        bone.f_104200_ = x;
        bone.f_104201_ = y;
        bone.f_104202_ = z;
        bone.f_233553_ = scaleX;
        bone.f_233555_ = scaleZ;
    }

    /**
     * Turns a view-space point into world space from the camera position,
     * or null when it lies more than three blocks from the entity's middle.
     */
    public static Vec3 toWorld(LivingEntity entity, Vector3f view) {
        Minecraft client = Minecraft.m_91087_();
        // Undoes the view rotation; the translation comes from the camera position on the next
        // line.
        Vector3f offset = new Vector3f(view).mul(RenderSystem.getInverseViewRotationMatrix());
        Vec3 world = client.f_91063_.m_109153_().m_90583_().m_82520_(offset.x(), offset.y(), offset.z());
        // Compares against the squared distance, so 9.0 means three blocks, measured from half the
        // entity's height.
        return world.m_82531_(entity.m_20185_(), entity.m_20227_(0.5), entity.m_20189_()) > 9.0 ? null : world;
    }

    /** Draws the brooch flare, scaled by the tear. */
    public static void shine(MultiBufferSource buffers, Vector3f brooch, float tear) {
        // The same 0.01 threshold as the ghost pass, so the flare only appears alongside the
        // ghosts.
        if (tear <= 0.01F) {
            return;
        }
        VertexConsumer consumer = buffers.m_6299_(ArcaneGlowRenderType.ORB);
        // An identity pose, since the brooch is already in view space.
        PoseStack.Pose view = new PoseStack().m_85850_();
        Vec3 at = new Vec3(brooch.x(), brooch.y(), brooch.z());
        // A wide, faint tinted halo, followed on the next line by a small, brighter white core.
        ArcaneBillboard.draw(consumer, view, at, 0.22, Vec3.f_82478_, 0.55F, 0.95F, 1.0F, 0.45F * tear);
        ArcaneBillboard.draw(consumer, view, at, 0.08, Vec3.f_82478_, 1.0F, 1.0F, 1.0F, 0.70F * tear);
    }

}
