package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.taldania.marrelics.client.DemonicCrownClientState;
import com.taldania.marrelics.client.model.DemonicCrownModel;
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
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;

/** Demonic Crown: draws the crown on the head, its glow and fire layers,
 *  and the flames at its tips. */
public final class DemonicCrownVisuals {

    public static final ResourceLocation TEXTURE = new ResourceLocation("marrelics", "textures/entity/demonic_crown.png");
    public static final ResourceLocation GLOW_TEXTURE = new ResourceLocation("marrelics", "textures/entity/demonic_crown_glow.png");

    /** When a helmet is worn the crown is drawn wider and lower. */
    private static final float HELMET_SPREAD = 1.1098901F;
    private static final float HELMET_LIFT = -0.5F;

    private static final String[] PATH = {"crown"};

    private static DemonicCrownModel model;
    private static LitModel glowModel;
    private static LitModel fireModel;
    private static FacingModel faces;

    private DemonicCrownVisuals() {}

    public static void registerRenderer() {
        // With Epic Fight loaded, its own curio renderer is registered in place of the plain
        // Curios renderer.
        if (ModList.get().isLoaded("epicfight")) {
            DemonicCrownEpicFight.registerCurioRenderer();
        } else {
            CuriosRendererRegistry.register(ModItems.DEMONIC_CROWN.get(), DemonicCrownRenderer::new);
        }
    }

    public static DemonicCrownModel model() {
        if (model == null) {
            model = new DemonicCrownModel(Minecraft.m_91087_().m_167973_().m_171103_(DemonicCrownModel.LAYER));
        }
        return model;
    }

    /**
     * Clears every cached model so each one is rebuilt from the current model layers the next time
     * it is used.
     */
    public static void reload() {
        model = null;
        glowModel = null;
        fireModel = null;
        faces = null;
    }

    private static FacingModel faces() {
        if (faces == null) {
            faces = FacingModel.of(model().crown, TEXTURE);
        }
        return faces;
    }

    private static LitModel glowModel() {
        if (glowModel == null) {
            glowModel = LitModel.of(DemonicCrownModel.createLayer(), model().crown, PATH,
                    LitModel.Texels.opaque(GLOW_TEXTURE));
        }
        return glowModel;
    }

    private static LitModel fireModel() {
        if (fireModel == null) {
            fireModel = LitModel.of(DemonicCrownModel.createLayer(), model().crown, PATH, DemonicCrownFire.texels());
        }
        return fireModel;
    }

    public static RenderType baseType() {
        return RenderType.m_110458_(TEXTURE);
    }

    public static RenderType glowType() {
        return IllusionCapeGlowRenderType.glow(GLOW_TEXTURE);
    }

    /** Whether the crown is worn in a visible curio slot by a player who is neither invisible nor spectating. */
    public static boolean shows(Player player) {
        if (player.m_20145_() || player.m_5833_()) {
            return false;
        }
        return CuriosApi.getCuriosInventory(player).resolve()
                .flatMap(inventory -> inventory.findFirstCurio(ModItems.DEMONIC_CROWN.get()))
                .map(result -> result.slotContext().visible())
                .orElse(false);
    }

    public static boolean helmeted(LivingEntity entity) {
        return entity.m_21033_(EquipmentSlot.HEAD);
    }

    /** Draws the crown, its glow and fire layers, and the flames at its tips. */
    public static void draw(LivingEntity entity, PoseStack poseStack, MultiBufferSource buffers,
                            int light, float pt) {
        boolean shadow = ShaderPass.shadow();
        boolean inside = !shadow && seenFromInside(entity, poseStack.m_85850_().m_252922_());
        // In the shadow pass the crown is drawn only when relic shadows are enabled; otherwise it
        // is skipped when the first-person camera would sit inside it.
        if (shadow ? !ClientConfig.relicShadows() : inside) {
            return;
        }
        ModelPart crown = model().crown;
        boolean helmet = helmeted(entity);
        float spread = helmet ? HELMET_SPREAD : 1.0F;
        // The crown part is shared by every wearer, so its offsets and scales are reset on each
        // draw and must be set before any layer renders.
        crown.f_104200_ = crown.f_104201_ = crown.f_104202_ = 0.0F;
        // Only the two horizontal scales are widened; height keeps its normal scale and a helmet
        // only lowers the crown.
        crown.f_233553_ = crown.f_233555_ = spread;
        float lift = helmet ? HELMET_LIFT : 0.0F;
        // This is set after the reset above, so the lift applies only when a helmet is worn.
        crown.f_104201_ = lift;

        faces().render(crown, poseStack, buffers.m_6299_(baseType()), light, OverlayTexture.f_118083_, shadow);

        // The shadow pass needs only the base shape, so the glow, fire and flames are skipped
        // there.
        if (shadow) {
            return;
        }

        float glow = DemonicCrownClientState.glow(entity, pt);
        // A very small glow is skipped rather than drawn as an almost black layer.
        if (glow > 0.01F) {
            // 0xF000F0 is full block and sky light, so glow and fire ignore the surrounding light.
            glowModel().render(crown, poseStack, buffers.m_6299_(glowType()), 0xF000F0,
                    OverlayTexture.f_118083_, glow, glow, glow, 1.0F);
        }
        RenderType fire = DemonicCrownFire.renderType(entity);
        if (fire != null) {
            fireModel().render(crown, poseStack, buffers.m_6299_(fire), 0xF000F0,
                    OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        }

        // Tip positions in view space and in the world; nothing more is drawn if any tip is too far from the wearer.
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Vector3f[] views = new Vector3f[DemonicCrownModel.TIPS.length];
        Vec3[] worlds = new Vec3[views.length];
        // If any tip's world position comes back null, the method returns before recording
        // positions or drawing flames, so those steps never get a partial set.
        for (int index = 0; index < views.length; index++) {
            views[index] = inView(pose, DemonicCrownModel.TIPS[index], spread, lift);
            worlds[index] = toWorld(entity, views[index]);
            if (worlds[index] == null) {
                return;
            }
        }
        DemonicCrownClientState.note(entity, worlds);
        DemonicCrownFlames.draw(entity, buffers, views,
                inView(pose, DemonicCrownModel.GEM, spread, lift), pt);
    }

    /** True in first person when the middle of the head, as posed, lies near the wearer. */
    private static boolean seenFromInside(LivingEntity entity, Matrix4f pose) {
        Minecraft mc = Minecraft.m_91087_();
        // Only the local camera entity in first person can be seen from inside.
        if (entity != mc.m_91288_() || mc.f_91063_.m_109153_().m_90594_()) {
            return false;
        }
        // The point at y = -4, with no spread and no lift, stands for the middle of the head; a
        // null result means it lies more than three blocks away.
        return toWorld(entity, inView(pose, new float[]{0.0F, -4.0F, 0.0F}, 1.0F, 0.0F)) != null;
    }

    /** A model point in pixels, spread and lifted like the crown, moved into view space by the pose. */
    private static Vector3f inView(Matrix4f pose, float[] pixels, float spread, float lift) {
        // Model points are in pixels, sixteen to a block; x and z are widened like the crown and
        // the lift is added to y before scaling. For example, with a helmet the lift is -0.5, so y
        // = -4 becomes (-4 - 0.5) / 16 = -0.28125.
        Vector4f point = new Vector4f(
                pixels[0] * spread / 16.0F,
                (pixels[1] + lift) / 16.0F,
                pixels[2] * spread / 16.0F,
                1.0F);
        pose.transform(point);
        return new Vector3f(point.x(), point.y(), point.z());
    }

    /** World position of a view-space point, taken from the camera; null when it lies more
     *  than three blocks from the middle of the entity. */
    public static Vec3 toWorld(LivingEntity entity, Vector3f inView) {
        Minecraft mc = Minecraft.m_91087_();
        // Undoing the view rotation turns a camera-relative offset into a world-axis offset, which
        // is then added to the camera position.
        Vector3f offset = new Vector3f(inView).mul(RenderSystem.getInverseViewRotationMatrix());
        Vec3 world = mc.f_91063_.m_109153_().m_90583_()
                .m_82520_(offset.x(), offset.y(), offset.z());
        // The squared distance is compared with 9.0, so the limit is three blocks from the
        // entity's mid-height point; a point four blocks out gives 16 and yields null.
        return world.m_82531_(entity.m_20185_(), entity.m_20227_(0.5), entity.m_20189_()) > 9.0 ? null : world;
    }
}
