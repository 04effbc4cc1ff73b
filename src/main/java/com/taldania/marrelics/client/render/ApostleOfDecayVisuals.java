/*
 * Draws a worn relic on a living entity each frame and records where its eye, tips and drip ends
 * sit in world space. The model and its helper wrappers (lit glow, rot overlay, view culling,
 * facing renderer) are built lazily and shared in static fields until reload() clears them. draw
 * first calls fit then animate to pose the parts, then draws a base pass, and outside the shadow
 * pass a glow pass and an optional rot pass, all through the same cull. It then converts model
 * points to world positions, passes them to ApostleOfDecayClientState.note and draws flares,
 * stopping early if any point lies too far from the wearer.
 */
package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.taldania.marrelics.client.ApostleOfDecayClientState;
import com.taldania.marrelics.client.model.ApostleOfDecayModel;
import com.taldania.marrelics.config.ClientConfig;
import com.taldania.marrelics.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ElytraItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;

/**
 * Apostle of Decay
 */
public final class ApostleOfDecayVisuals {

    /**
     * Base texture, used by baseType and the facing renderer.
     */
    public static final ResourceLocation TEXTURE = new ResourceLocation(
            "marrelics", "textures/entity/apostle_of_decay.png");
    /**
     * Glow texture, shared by the glow model's texels and glowType.
     */
    public static final ResourceLocation GLOW_TEXTURE = new ResourceLocation(
            "marrelics", "textures/entity/apostle_of_decay_glow.png");

    /**
     * Pixel offset added to the pendant and chains' y in fit, and to the y of every traced point
     * in draw, so both stay aligned when no chestplate is worn.
     */
    private static final float BARE_DROP = 0.75f;
    /**
     * The z shift for traced points; it matches the value fit adds to the front parts' z.
     */
    private static final float BARE_IN = 0.75f;
    private static final float BARE_SHOULDERS = 0.75409836f;

    /** The layers that make up the relic body. */
    private static final String[] BODY = {"body"};

    /**
     * Lazily built caches; glowModel, rotModel, cull and faces all wrap model().body, so reload
     * resets them together.
     */
    private static ApostleOfDecayModel model;
    private static LitModel glowModel;
    private static LitModel rotModel;
    private static ViewCull cull;
    private static FacingModel faces;

    private ApostleOfDecayVisuals() {}

    /**
     * With Epic Fight loaded, curio rendering is handed to its own registration; otherwise the
     * plain curio renderer is used.
     */
    public static void registerRenderer() {
        if (ModList.get().isLoaded("epicfight")) {
            ApostleOfDecayEpicFight.registerCurioRenderer();
        } else {
            CuriosRendererRegistry.register(
                    ModItems.APOSTLE_OF_DECAY.get(), ApostleOfDecayRenderer::new);
        }
    }

    public static ApostleOfDecayModel model() {
        if (model == null) {
            model = new ApostleOfDecayModel(
                    Minecraft.m_91087_().m_167973_()
                            .m_171103_(ApostleOfDecayModel.LAYER));
        }
        return model;
    }

    /**
     * Clears every cache so the next access rebuilds from fresh model data; nothing is rebuilt
     * until then.
     */
    public static void reload() {
        model = null;
        glowModel = null;
        rotModel = null;
        cull = null;
        faces = null;
    }

    private static LitModel glowModel() {
        if (glowModel == null) {
            glowModel = LitModel.of(ApostleOfDecayModel.createLayer(), model().body, BODY,
                    LitModel.Texels.opaque(GLOW_TEXTURE));
        }
        return glowModel;
    }

    private static LitModel rotModel() {
        if (rotModel == null) {
            rotModel = LitModel.of(ApostleOfDecayModel.createLayer(), model().body, BODY,
                    ApostleOfDecayRot.texels());
        }
        return rotModel;
    }

    private static ViewCull cull() {
        if (cull == null) {
            cull = ViewCull.of(ApostleOfDecayModel.createLayer(), model().body, BODY);
        }
        return cull;
    }

    private static FacingModel faces() {
        if (faces == null) {
            faces = FacingModel.of(model().body, TEXTURE);
        }
        return faces;
    }

    public static RenderType baseType() {
        return RenderType.m_110458_(TEXTURE);
    }

    public static RenderType glowType() {
        return IllusionCapeGlowRenderType.glow(GLOW_TEXTURE);
    }

    /**
     * False for a wearer matching either player check; otherwise the visibility flag of the first
     * slot holding the relic, and false when there is no curio inventory or no such item.
     */
    public static boolean shows(Player player) {
        if (player.m_20145_() || player.m_5833_()) {
            return false;
        }

        return CuriosApi.getCuriosInventory(player)
                .resolve()
                .flatMap(handler -> handler.findFirstCurio(ModItems.APOSTLE_OF_DECAY.get()))
                .map(result -> result.slotContext().visible())
                .orElse(false);
    }

    public static void draw(LivingEntity entity, PoseStack poseStack,
                            MultiBufferSource buffers, int light, float partialTicks) {
        // In the shadow pass only the base geometry is drawn, and only when relic shadows are
        // enabled in the client config.
        boolean shadow = ShaderPass.shadow();
        if (shadow && !ClientConfig.relicShadows()) {
            return;
        }

        ApostleOfDecayModel model = model();
        Matrix4f view = poseStack.m_85850_().m_252922_();

        ItemStack chestplate = entity.m_6844_(EquipmentSlot.CHEST);
        // Either an elytra item or any chest item that can fly counts, which hides the back chain
        // and triggers the bare fit.
        boolean elytra = chestplate.m_41720_() instanceof ElytraItem
                || chestplate.canElytraFly(entity);
        // Never checked in the shadow pass; when the wearer sees their own relic from inside, the
        // body is fitted as bare.
        boolean inside = !shadow && seenFromInside(entity, view);
        boolean bare = chestplate.m_41619_() || elytra || inside;
        fit(model, bare, elytra);
        // animate must follow fit, and the drip loop below reads the drip scale animate sets for
        // this frame.
        animate(model, entity, partialTicks);

        ViewCull cull = cull();
        boolean seen = true;
        // From inside, the cull decides which parts face the camera; if it judges none seen, every
        // pass and the later tracing still run but draw nothing.
        if (inside) {
            seen = cull.judge(poseStack);
        } else {
            cull.showAll();
        }

        if (seen) {
            VertexConsumer base = buffers.m_6299_(baseType());
            FacingModel faces = faces();
            cull.draw(poseStack, part -> faces.render(part, poseStack, base, light,
                    OverlayTexture.f_118083_, shadow));
        }

        if (shadow) {
            return;
        }

        float lit = ApostleOfDecayClientState.glow(entity, partialTicks);
        // Glow below 0.01 is skipped; its brightness is fed in as the red, green and blue tint.
        if (seen && lit > 0.01f) {
            VertexConsumer glow = buffers.m_6299_(glowType());
            LitModel glowModel = glowModel();
            cull.draw(poseStack, part -> glowModel.render(part, poseStack, glow,
                    15728880, OverlayTexture.f_118083_, lit, lit, lit, 1f));
        }

        // The rot overlay is optional: a null render type means no rot pass this frame.
        RenderType rotType = seen ? ApostleOfDecayRot.renderType(entity) : null;
        if (rotType != null) {
            VertexConsumer rot = buffers.m_6299_(rotType);
            LitModel rotModel = rotModel();
            cull.draw(poseStack, part -> rotModel.render(part, poseStack, rot,
                    15728880, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f));
        }

        // Same offsets as fit, so traced points follow the shifted parts; e.g. bare eye {x, y, z}
        // is traced at (x, y+0.75, z+0.75).
        float drop = bare ? BARE_DROP : 0f;
        float in = bare ? BARE_IN : 0f;
        Vector3f eye = inView(view, ApostleOfDecayModel.EYE, drop, in);
        Vec3 eyeWorld = toWorld(entity, eye);
        // A point too far from the wearer ends the frame early, so note and the flares are skipped
        // for it.
        if (eyeWorld == null) {
            return;
        }

        Vec3[] tips = new Vec3[ApostleOfDecayModel.TIPS.length];
        for (int i = 0; i < tips.length; i++) {
            tips[i] = toWorld(entity, inView(view, ApostleOfDecayModel.TIPS[i], drop, in));
            if (tips[i] == null) {
                return;
            }
        }

        Vec3[] drips = new Vec3[ApostleOfDecayModel.DRIPS.length];
        for (int i = 0; i < drips.length; i++) {
            float[] top = ApostleOfDecayModel.DRIPS[i];
            // Each drip bottom is its top lowered by its full length scaled by the drip's current
            // height scale, e.g. length 4 at scale 0.5 puts the end 2 pixels down.
            float[] bottom = {top[0],
                    top[1] + ApostleOfDecayModel.DROP_LENGTHS[i] * model.drips[i].f_233554_,
                    top[2]};
            drips[i] = toWorld(entity, inView(view, bottom, drop, in));
            if (drips[i] == null) {
                return;
            }
        }

        // The model's axes, turned into world directions.
        Vec3 right = direction(view, 1f, 0f, 0f);
        Vec3 up = direction(view, 0f, 1f, 0f);
        // Negative view z is taken as the way toward the camera.
        Vec3 toCamera = direction(view, 0f, 0f, -1f);

        ApostleOfDecayClientState.note(entity, eyeWorld, right, up, toCamera, tips, drips);
        ApostleOfDecayFlares.draw(entity, buffers, eye, partialTicks);
    }

    /** True while the wearer is the camera entity in first person and the eye lies close to them. */
    private static boolean seenFromInside(LivingEntity entity, Matrix4f view) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Only the camera entity in first person qualifies; the eye point is traced without bare
        // offsets.
        if (entity != minecraft.m_91288_() || minecraft.f_91063_.m_109153_().m_90594_()) {
            return false;
        }
        return toWorld(entity, inView(view, ApostleOfDecayModel.EYE, 0f, 0f)) != null;
    }

    /**
     * Sets every fitted part to its rest pose, hides the back chain under an elytra, and moves
     * the pendant and chains closer to the body when no chestplate is in the way.
     */
    private static void fit(ApostleOfDecayModel model, boolean bare, boolean elytra) {
        // Every fitted part is reset to its rest pose, unit scale and visible each frame, so
        // offsets added below never pile up across frames.
        for (ModelPart part : model.fitted()) {
            part.m_233569_();
            part.f_233553_ = 1f;
            part.f_233554_ = 1f;
            part.f_233555_ = 1f;
            part.f_104207_ = true;
        }
        // The back chain hides under an elytra even when bare.
        model.chainBack.f_104207_ = !elytra;
        if (!bare) {
            return;
        }

        for (ModelPart front : new ModelPart[]{model.pendant, model.chainLeft, model.chainRight}) {
            front.f_104201_ += BARE_DROP;
            front.f_104202_ += BARE_DROP;
        }
        model.chainBack.f_104201_ += BARE_DROP;
        // The back chain moves the other way along z from the front parts.
        model.chainBack.f_104202_ -= BARE_DROP;
        model.chainTop.f_104201_ += BARE_DROP;
        model.chainTop.f_233554_ = BARE_SHOULDERS;
    }

    /** Poses the pupil, lids and drips for this frame. */
    private static void animate(ApostleOfDecayModel model, LivingEntity entity, float partialTicks) {
        ModelPart pupil = model.pupil;
        pupil.m_233569_();
        pupil.f_104200_ += ApostleOfDecayClientState.pupilX(entity, partialTicks);
        pupil.f_104201_ += ApostleOfDecayClientState.pupilY(entity, partialTicks);
        pupil.f_233553_ = ApostleOfDecayClientState.pupilWidth(entity, partialTicks);

        float shut = ApostleOfDecayClientState.lids(entity, partialTicks);
        lid(model.lidTop, shut);
        lid(model.lidBottom, shut);

        // Drip scales grow with swell: swell 0 gives height 0.2 and width 0.4 (hidden, since it is
        // not above 0.03), swell 1 gives 1.05 for both, and swell 2 gives height 1.9 with width
        // capped at 1.05.
        for (int i = 0; i < model.drips.length; i++) {
            float swell = ApostleOfDecayClientState.swell(entity, i, partialTicks);
            ModelPart drip = model.drips[i];
            drip.m_233569_();
            drip.f_104207_ = swell > 0.03f;
            drip.f_233554_ = 0.2f + 0.85f * swell;
            float round = 0.4f + 0.65f * Math.min(swell, 1f);
            drip.f_233553_ = round;
            drip.f_233555_ = round;
        }
    }

    /**
     * A lid below 0.02 is hidden; its scale never drops under 0.02, so shut 0 gives 0.02 and shut
     * 0.5 gives 0.5.
     */
    private static void lid(ModelPart lid, float shut) {
        lid.m_233569_();
        lid.f_104207_ = shut > 0.02f;
        lid.f_233554_ = Math.max(shut, 0.02f);
    }

    /**
     * @param pixels a point in model space, in pixels
     * @return the same point in view space, in blocks
     */
    private static Vector3f inView(Matrix4f view, float[] pixels, float drop, float in) {
        // Pixels become blocks by dividing by 16: {8, 4, -2} with drop and in 0.75 becomes (0.5,
        // 0.296875, -0.078125).
        Vector4f point = new Vector4f(
                pixels[0] / 16f, (pixels[1] + drop) / 16f, (pixels[2] + in) / 16f, 1f);
        view.transform(point);
        return new Vector3f(point.x(), point.y(), point.z());
    }

    /** A unit direction from a view-space axis, the view rotation inverted: this is a direction, not a point. */
    private static Vec3 direction(Matrix4f view, float x, float y, float z) {
        Vector3f axis = view.transformDirection(new Vector3f(x, y, z))
                .mul(RenderSystem.getInverseViewRotationMatrix());
        Vec3 world = new Vec3(axis.x(), axis.y(), axis.z());
        // A near-zero result is returned as is rather than normalised, which avoids dividing by a
        // tiny length.
        return world.m_82556_() < 1.0e-12 ? world : world.m_82541_();
    }

    private static Vec3 toWorld(LivingEntity entity, Vector3f view) {
        Minecraft minecraft = Minecraft.m_91087_();
        // The view-space point is turned back through the inverse view rotation and added to the
        // camera position.
        Vector3f offset = new Vector3f(view).mul(RenderSystem.getInverseViewRotationMatrix());
        Vec3 world = minecraft.f_91063_.m_109153_().m_90583_()
                .m_82520_(offset.x(), offset.y(), offset.z());
        // Returns null once the point's distance measure from the entity, taken at 0.5 of its
        // height, exceeds 9.0.
        return world.m_82531_(
                entity.m_20185_(), entity.m_20227_(0.5), entity.m_20189_()) > 9.0
                ? null : world;
    }
}
