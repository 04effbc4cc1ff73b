package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.taldania.marrelics.client.PrismOfRetributionClientState;
import com.taldania.marrelics.client.model.PrismOfRetributionModel;
import com.taldania.marrelics.config.ClientConfig;
import com.taldania.marrelics.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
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
 * Shared drawing of the Prism of Retribution, used by both the Curios renderer and the Epic
 * Fight renderer so that both draw the same model and textures.
 */
public final class PrismOfRetributionVisuals {

    public static final ResourceLocation TEXTURE = new ResourceLocation("marrelics",
            "textures/entity/prism_of_retribution.png");
    public static final ResourceLocation GLOW_TEXTURE = new ResourceLocation("marrelics",
            "textures/entity/prism_of_retribution_glow.png");

    /** Downward offset, in model pixels, of the hanging parts when nothing covers the chest. */
    private static final float BARE_DROP = 0.75f;

    /** Depth offset, in model pixels, of the hanging parts when nothing covers the chest. */
    private static final float BARE_IN = 0.75f;

    /** Z scale of the top chain when nothing covers the chest. */
    private static final float BARE_SHOULDERS = 0.75409836f;

    /** Facet brightness factor when a facet is seen edge-on. */
    private static final float EDGE_ON = 0.5f;

    /** How sharply facet brightness falls off as a facet turns away from the viewer. */
    private static final double FACING_POWER = 2.5;
    private static final String[] BODY = {"body"};
    /**
     * Built lazily on first use and kept until reload() clears it; every drawing helper goes
     * through model() so all share one baked body.
     */
    private static PrismOfRetributionModel model;
    private static LitModel litModel;
    private static ViewCull cull;
    private static FacingModel faces;

    private PrismOfRetributionVisuals() {
    }

    /** Registers the Epic Fight renderer when that mod is present, the plain Curios one otherwise. */
    public static void registerRenderer() {
        if (ModList.get().isLoaded("epicfight")) {
            PrismOfRetributionEpicFight.registerCurioRenderer();
        } else {
            CuriosRendererRegistry.register(ModItems.PRISM_OF_RETRIBUTION.get(), PrismOfRetributionRenderer::new);
        }
    }

    public static PrismOfRetributionModel model() {
        if (model == null) {
            model = new PrismOfRetributionModel(Minecraft.m_91087_().m_167973_().m_171103_(PrismOfRetributionModel.LAYER));
        }
        return model;
    }

    /** Drops the cached models so they are rebuilt on next use. */
    public static void reload() {
        // All four caches are cleared together because the lit model, cull and facing model each
        // hold parts of the old body and would otherwise point at a stale model.
        model = null;
        litModel = null;
        cull = null;
        faces = null;
    }

    /** The same parts and geometry as the real model, lit from the glow and spectrum texels. */
    private static LitModel litModel() {
        if (litModel == null) {
            litModel = LitModel.of(PrismOfRetributionModel.createLayer(), model().body, BODY,
                    LitModel.Texels.opaque(GLOW_TEXTURE), PrismOfRetributionSpectrum.texels());
        }
        return litModel;
    }

    private static ViewCull cull() {
        if (cull == null) {
            cull = ViewCull.of(PrismOfRetributionModel.createLayer(), model().body, BODY);
        }
        return cull;
    }

    private static FacingModel faces() {
        if (faces == null) {
            faces = FacingModel.of(model().body, TEXTURE);
        }
        return faces;
    }

    /** The moving spectrum's render type, or the static glow sheet when there is none. */
    private static RenderType litType(LivingEntity entity, float partialTicks) {
        RenderType spectrum = PrismOfRetributionSpectrum.renderType(entity, partialTicks);
        return spectrum != null ? spectrum : glowType();
    }

    /** Not culled by the render type; which planes are drawn is decided per plane. */
    public static RenderType baseType() {
        return RenderType.m_110458_(TEXTURE);
    }

    public static RenderType glowType() {
        return IllusionCapeGlowRenderType.glow(GLOW_TEXTURE);
    }

    /** Whether the player wears a visible Prism and is neither invisible nor a spectator. */
    public static boolean shows(Player player) {
        if (player.m_20145_() || player.m_5833_()) {
            return false;
        }
        return CuriosApi.getCuriosInventory(player)
                .resolve()
                .flatMap(handler -> handler.findFirstCurio(ModItems.PRISM_OF_RETRIBUTION.get()))
                .map(result -> result.slotContext().visible())
                .orElse(false);
    }

    /**
     * Draws the prism in the pose stack's current frame. The pose stack is left exactly as it
     * arrived.
     */
    public static void draw(LivingEntity entity, PoseStack poseStack, MultiBufferSource buffer, int light, float partialTicks) {
        // The shadow pass draws only the base geometry; it never feeds the swing simulation, never
        // lights and never draws flares.
        boolean shadow = ShaderPass.shadow();
        if (shadow && !ClientConfig.relicShadows()) {
            return;
        }

        PrismOfRetributionModel model = model();
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        ItemStack chestplate = entity.m_6844_(EquipmentSlot.CHEST);
        // An item that can fly like an elytra counts as one even when it is not an ElytraItem, so
        // the back chain is hidden for it too.
        boolean elytra = chestplate.m_41720_() instanceof ElytraItem || chestplate.canElytraFly(entity);
        boolean firstPerson = !shadow && seenFromInside(entity, pose);

        // First person is treated as bare so the parts hang clear of the camera the same way they
        // do over an uncovered chest.
        boolean bare = chestplate.m_41619_() || elytra || firstPerson;
        // Must run before the swing angles below are set, because fit() resets every fitted part's
        // pose and would wipe them.
        fit(model, bare, elytra);
        // The same offsets fit() applies to the parts, passed on so the world points for the
        // simulation match where the parts are actually drawn.
        float clearDrop = bare ? BARE_DROP : 0.0f;
        float clearIn = bare ? BARE_IN : 0.0f;

        if (!shadow) {
            // Hang point and crystal rest position in world space, for the swing simulation.
            Vec3 root = toWorld(entity, inView(pose, PrismOfRetributionModel.PIVOT, clearDrop, clearIn));
            Vec3 tip = toWorld(entity, inView(pose, PrismOfRetributionModel.CRYSTAL, clearDrop, clearIn));
            // Either point is null when it lands more than three blocks from the entity, which
            // happens in odd render contexts; the simulation is then left as it was.
            if (root != null && tip != null) {
                PrismOfRetributionClientState.hang(entity, root,
                        direction(pose, 1, 0, 0),
                        direction(pose, 0, 1, 0),
                        direction(pose, 0, 0, 1),
                        tip.m_82554_(root));
            }
        }

        model.pendant.f_104203_ = PrismOfRetributionClientState.swingX(entity);
        model.pendant.f_104205_ = PrismOfRetributionClientState.swingZ(entity);
        model.spin.f_104204_ = PrismOfRetributionClientState.twist(entity, partialTicks);

        ViewCull cull = cull();
        boolean visible = true;
        if (firstPerson) {
            // In first person the cull decides part by part what is visible; when it reports
            // nothing to show, both the base and the lit passes are skipped.
            visible = cull.judge(poseStack);
        } else {
            cull.showAll();
        }

        if (visible) {
            VertexConsumer artwork = buffer.m_6299_(baseType());
            FacingModel faces = faces();
            cull.draw(poseStack, part -> faces.render(part, poseStack, artwork, light, OverlayTexture.f_118083_, shadow));
        }

        if (shadow) {
            return;
        }

        float glow = PrismOfRetributionClientState.glow(entity, partialTicks);
        // Null when nothing was drawn, which also skips the lit passes and the crystal facets
        // below.
        VertexConsumer litConsumer = visible ? buffer.m_6299_(litType(entity, partialTicks)) : null;
        LitModel lit = litModel();

        if (litConsumer != null) {
            // The spinning crystal is lit separately below.
            model.spin.f_104207_ = false;
            // Full bright light, so the lit layer ignores world light; the spinning crystal is
            // hidden only for this call and made visible again right after.
            cull.draw(poseStack, part -> lit.render(part, poseStack, litConsumer, 0xF000F0, OverlayTexture.f_118083_, glow, glow, glow, 1.0f));
            model.spin.f_104207_ = true;
        }

        // Move into the spinning crystal's frame.
        poseStack.m_85836_();
        model.body.m_104299_(poseStack);
        model.pendant.m_104299_(poseStack);
        model.spin.m_104299_(poseStack);
        // Copied because the pose stack's matrix is popped and reused below, while these points
        // must stay in this frame's view space.
        Matrix4f node = new Matrix4f(poseStack.m_85850_().m_252922_());
        Vector3f localCrystal = inCrystal(node, PrismOfRetributionModel.CRYSTAL);
        Vector3f localApex = inCrystal(node, PrismOfRetributionModel.APEX);

        if (litConsumer != null && cull.shows(model.pendant)) {
            // Direction from the crystal towards the viewer.
            Vector3f toViewer = new Vector3f(localCrystal).negate();
            if (toViewer.lengthSquared() > 1e-10f) {
                toViewer.normalize();
            }
            lit.render(model.cap, poseStack, litConsumer, 0xF000F0, OverlayTexture.f_118083_, glow, glow, glow, 1.0f);
            for (ModelPart facet : model.facets) {
                // A facet's outward direction comes from its own y rotation, then is turned by the
                // current normal matrix into view space so it can be compared with the view
                // direction.
                Vector3f outward = new Vector3f(Mth.m_14031_(facet.f_104204_), 0.0f, Mth.m_14089_(facet.f_104204_));
                poseStack.m_85850_().m_252943_().transform(outward);
                if (outward.lengthSquared() > 1e-10f) {
                    outward.normalize();
                }
                // Facets facing the viewer glow at full strength, edge-on ones at EDGE_ON.
                float facing = (float) Math.pow(Math.abs(outward.dot(toViewer)), FACING_POWER);
                float intensity = glow * Mth.m_14179_(facing, EDGE_ON, 1.0f);
                lit.render(facet, poseStack, litConsumer, 0xF000F0, OverlayTexture.f_118083_, intensity, intensity, intensity, 1.0f);
            }
        }
        // Restores the pose stack so the caller gets it back exactly as it arrived.
        poseStack.m_85849_();

        Vec3 crystal = toWorld(entity, localCrystal);
        Vec3 apex = toWorld(entity, localApex);
        if (crystal != null && apex != null) {
            PrismOfRetributionClientState.note(entity, crystal, apex);
            PrismOfRetributionFlares.draw(entity, buffer, localCrystal, partialTicks);
        }
    }

    /** Whether the entity is the camera entity in first person with its pivot close by. */
    private static boolean seenFromInside(LivingEntity entity, Matrix4f pose) {
        Minecraft minecraft = Minecraft.m_91087_();
        // A detached camera is third person, where the wearer is seen from outside even if it is
        // the camera entity.
        if (entity != minecraft.m_91288_() || minecraft.f_91063_.m_109153_().m_90594_()) {
            return false;
        }
        // A pivot that maps to null is too far from the entity, which means the pose is not the
        // wearer's body as seen from its own eyes.
        return toWorld(entity, inView(pose, PrismOfRetributionModel.PIVOT, 0, 0)) != null;
    }

    /**
     * Resets the fitted parts, then moves them clear of the body when nothing covers the chest.
     */
    private static void fit(PrismOfRetributionModel model, boolean bare, boolean elytra) {
        for (ModelPart part : model.fitted()) {
            // Every draw starts from the rest pose, so the offsets added below are never added
            // twice across frames.
            part.m_233569_();
            part.f_233553_ = 1;
            part.f_233554_ = 1;
            part.f_233555_ = 1;
            part.f_104207_ = true;
        }
        model.spin.f_104207_ = true;
        // The back chain is hidden under an elytra.
        model.chainBack.f_104207_ = !elytra;

        if (!bare) {
            return;
        }

        for (ModelPart front : new ModelPart[] {model.pendant, model.hanger, model.chainLeft, model.chainRight}) {
            // The front parts move down and forward; the back chain moves down and backward, away
            // from the body in the other direction.
            front.f_104201_ += BARE_DROP;
            front.f_104202_ += BARE_IN;
        }
        model.chainBack.f_104201_ += BARE_DROP;
        model.chainBack.f_104202_ -= BARE_IN;
        model.chainTop.f_104201_ += BARE_DROP;
        model.chainTop.f_233555_ = BARE_SHOULDERS;
    }

    /** A model-pixel point, with the given offsets, transformed into view space. */
    private static Vector3f inView(Matrix4f pose, float[] point, float dy, float dz) {
        // Model points are in pixels; dividing by 16 turns them into blocks, so a 0.75 pixel drop
        // is about 0.047 blocks.
        Vector4f p = new Vector4f(point[0] / 16f, (point[1] + dy) / 16f, (point[2] + dz) / 16f, 1f);
        pose.transform(p);
        return new Vector3f(p.x(), p.y(), p.z());
    }

    private static Vector3f inCrystal(Matrix4f node, float[] point) {
        // Crystal points are taken relative to PIVOT because the node matrix already includes the
        // part translations from the pivot on.
        float[] origin = PrismOfRetributionModel.PIVOT;
        Vector4f p = new Vector4f(
                (point[0] - origin[0]) / 16f,
                (point[1] - origin[1]) / 16f,
                (point[2] - origin[2]) / 16f,
                1f);
        node.transform(p);
        return new Vector3f(p.x(), p.y(), p.z());
    }

    /** Turns a model axis into a normalized world-space direction. */
    private static Vec3 direction(Matrix4f pose, float x, float y, float z) {
        Vector3f v = pose.transformDirection(new Vector3f(x, y, z));
        // Undoes the camera rotation in the view matrix so the direction ends up in world axes.
        v.mul(RenderSystem.getInverseViewRotationMatrix());
        Vec3 world = new Vec3(v.x(), v.y(), v.z());
        // A near-zero vector is returned as it is, since normalizing it would divide by almost
        // zero.
        return world.m_82556_() < 1e-12 ? world : world.m_82541_();
    }

    /**
     * Converts a view-space point to world space; null when it lands more than three blocks from
     * the entity's middle.
     */
    private static Vec3 toWorld(LivingEntity entity, Vector3f local) {
        Minecraft minecraft = Minecraft.m_91087_();
        Vector3f rotated = new Vector3f(local);
        rotated.mul(RenderSystem.getInverseViewRotationMatrix());
        Vec3 world = minecraft.f_91063_.m_109153_().m_90583_()
                .m_82520_(rotated.x(), rotated.y(), rotated.z());
        // 9.0 is three blocks squared, measured from the entity's mid-height.
        if (world.m_82531_(entity.m_20185_(), entity.m_20227_(0.5), entity.m_20189_()) > 9.0) {
            return null;
        }
        return world;
    }
}
