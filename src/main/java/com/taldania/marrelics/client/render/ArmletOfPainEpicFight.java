package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.taldania.marrelics.client.model.ArmletOfPainModel;
import com.taldania.marrelics.config.ClientConfig;
import com.taldania.marrelics.registry.ModItems;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;

import org.joml.Vector3f;
import org.joml.Vector4f;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;
import top.theillusivec4.curios.client.render.CuriosLayer;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.client.animation.AnimationSubFileReader;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.MathUtils;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.ClientEngine;
import yesman.epicfight.client.events.engine.RenderEngine;
import yesman.epicfight.client.renderer.FirstPersonRenderer;
import yesman.epicfight.client.renderer.patched.layer.PatchedLayer;
import yesman.epicfight.client.world.capabilites.entitypatch.player.LocalPlayerPatch;
import yesman.epicfight.compat.CuriosCompat;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** The Epic Fight side of the armlet: drawing it through Epic Fight's render pipeline,
 *  in third and first person. */
public final class ArmletOfPainEpicFight {

    private ArmletOfPainEpicFight() {
    }

    /** Registers the Epic Fight-aware curio renderer for the armlet. */
    public static void registerCurioRenderer() {
        CuriosRendererRegistry.register(ModItems.ARMLET_OF_PAIN.get(), Renderer::new);
    }

    /** The first-person renderer the layer was last added to, so it is added once per
     *  renderer instance. */
    private static FirstPersonRenderer attached;

    /** Runs at the start of every render tick; adds the first-person layer whenever Epic
     *  Fight's first-person renderer is a new instance. */
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        RenderEngine engine = ClientEngine.getInstance().renderEngine;
        if (engine == null) return;
        FirstPersonRenderer first = engine.getFirstPersonRenderer();
        // Identity check: a new renderer instance gets the layer once, and repeat ticks do
        // nothing.
        if (first == null || first == attached) return;
        // Keyed on the marker layer's class.
        first.addPatchedLayer(ArmletMarkerLayer.class, new FirstPersonLayer());
        attached = first;
    }

    /**
     * Draws one armlet on the forearm joint of an Epic Fight armature: the base, then (outside
     * the shadow pass) the glow, the sparks and the halo at the piece's middle.
     *
     * <p>The joint matrix must be finite and non-degenerate, or nothing is drawn.</p>
     */
    static void draw(LivingEntityPatch<?> patch, LivingEntity entity, int slot,
                     PoseStack pose, MultiBufferSource buffers, int light, OpenMatrix4f[] poseMatrices,
                     float partialTicks, float shine) {
        Armature armature = patch.getArmature();
        if (armature == null) return;
        // The shadow pass draws only the base.
        boolean shadow = ShaderPass.shadow();
        // With relic shadows off, the shadow pass draws nothing at all.
        if (shadow && !ClientConfig.relicShadows()) return;
        boolean left = ArmletOfPainVisuals.onLeftArm(entity, slot);
        Joint joint = armature.searchJointByName(left ? "Hand_L" : "Hand_R");
        // Guards the array index against missing or out-of-range joint ids.
        if (joint == null || joint.getId() < 0 || joint.getId() >= poseMatrices.length) return;
        OpenMatrix4f matrix = poseMatrices[joint.getId()];
        if (matrix == null || !sound(matrix)) return;

        ArmletOfPainModel model = ArmletOfPainVisuals.model();
        ModelPart part = left ? model.f_102812_ : model.f_102811_;
        // The shared model may still carry another draw's pose.
        part.m_233569_();
        Vector3f middle = ArmletOfPainVisuals.fit(entity, left);

        pose.m_85836_();
        // The matrix is copied before mulBack, so the caller's pose matrix is not changed.
        MathUtils.mulStack(pose, new OpenMatrix4f(matrix).mulBack(joint.getToOrigin()));
        // Shift and flip from the joint's frame into the model's frame.
        pose.m_85837_(0.0D, 1.5D, 0.0D);
        // The flip on X and Y turns the model upside down and mirrors it.
        pose.m_85841_(-1.0F, -1.0F, 1.0F);

        ArmletOfPainVisuals.drawBase(left, pose,
                buffers.m_6299_(ArmletOfPainVisuals.base()), light, shadow);
        // The pose push must be popped on this early return too.
        if (shadow) {
            pose.m_85849_();
            return;
        }
        // Glow and sparks at full brightness (15728880 = packed full-bright light).
        float intensity = ArmletOfPainVisuals.intensity(entity, partialTicks);
        if (intensity > 0.01F) ArmletOfPainVisuals.glowModel(left).render(part, pose,
                buffers.m_6299_(ArmletOfPainVisuals.glow()), 15728880,
                OverlayTexture.f_118083_, intensity, intensity, intensity, 1.0F);
        RenderType type = ArmletSparks.renderType(entity);
        if (type != null) ArmletOfPainVisuals.sparksModel(left).render(part, pose,
                buffers.m_6299_(type), 15728880, OverlayTexture.f_118083_,
                1.0F, 1.0F, 1.0F, 1.0F);
        // The part's own transform is applied so that middle, which is in part space, maps
        // correctly.
        part.m_104299_(pose);

        // The piece's middle through the whole transform, for the halo.
        Vector4f centre = new Vector4f(middle.x() / 16.0F, middle.y() / 16.0F, middle.z() / 16.0F, 1.0F);
        pose.m_85850_().m_252922_().transform(centre);
        pose.m_85849_();
        // Called after the pop, with a world-relative centre already computed.
        ArmletOfPainVisuals.shine(entity, buffers, new Vector3f(centre.x(), centre.y(), centre.z()), intensity, shine);
    }

    public static final class Renderer extends ArmletOfPainRenderer implements CuriosCompat.EpicFightCurioRenderer {
        @Override public <T extends LivingEntity, M extends EntityModel<T>> void render(
                ItemStack stack, SlotContext slotContext, PoseStack pose,
                RenderLayerParent<T, M> parent, MultiBufferSource buffers, int light,
                float limbSwing, float swingAmount, float partialTicks, float ageInTicks,
                float netHeadYaw, float headPitch) {
            // Skips the vanilla-style draw when the first-person path draws an unseen model.
            if (EpicFightFirstPerson.drawsUnseenModel(slotContext.entity(), pose)) return;
            super.render(stack, slotContext, pose, parent, buffers, light,
                    limbSwing, swingAmount, partialTicks, ageInTicks, netHeadYaw, headPitch);
        }

        public void draw(ItemStack stack, SlotContext slotContext,
                                   LivingEntityPatch<LivingEntity> entityPatch, LivingEntity entity,
                                   CuriosLayer<LivingEntity, EntityModel<LivingEntity>> curioLayer,
                                   PoseStack pose, MultiBufferSource buffers, int light,
                                   OpenMatrix4f[] poseMatrices, float bob, float yaw,
                                   float pitch, float partialTicks) {
            ArmletOfPainEpicFight.draw(entityPatch, entity, slotContext.index(), pose, buffers, light, poseMatrices,
                    partialTicks, 1.0F);
        }
    }

    public static final class FirstPersonLayer extends PatchedLayer<LivingEntity, LivingEntityPatch<LivingEntity>,
            HumanoidModel<LivingEntity>, RenderLayer<LivingEntity, HumanoidModel<LivingEntity>>> {
        protected void renderLayer(LivingEntityPatch<LivingEntity> entityPatch,
                                             LivingEntity entity,
                                             RenderLayer<LivingEntity, HumanoidModel<LivingEntity>> vanillaLayer,
                                             PoseStack pose, MultiBufferSource buffers, int light,
                                             OpenMatrix4f[] poseMatrices, float bob,
                                             float yaw, float pitch, float partialTicks) {
            if (!(entity instanceof AbstractClientPlayer player)) return;
            for (int slot : ArmletOfPainVisuals.shownSlots(player)) {
                boolean left = ArmletOfPainVisuals.onLeftArm(player, slot);
                // The first-person view's perspective settings can hide an arm; an armlet on a
                // hidden arm is not drawn either.
                if (entityPatch instanceof LocalPlayerPatch localPlayer) {
                    AnimationSubFileReader.PovSettings settings = localPlayer.getPovSettings();
                    // Arms missing from the visibility map fall back to the setting for others.
                    if (settings != null && !settings.visibilities()
                            .getOrDefault(left ? "leftArm" : "rightArm", settings.visibilityOthers()))
                        continue;
                }
                ArmletOfPainEpicFight.draw(entityPatch, entity, slot, pose, buffers,
                        light, poseMatrices, partialTicks, 0.5F);
            }
        }
    }

    /** Whether the matrix has finite, non-degenerate axes and a finite translation; anything
     *  else is skipped rather than drawn. */
    private static boolean sound(OpenMatrix4f matrix) {
        return axis(matrix.m00, matrix.m01, matrix.m02)
                && axis(matrix.m10, matrix.m11, matrix.m12)
                && axis(matrix.m20, matrix.m21, matrix.m22)
                && Float.isFinite(matrix.m30 + matrix.m31 + matrix.m32);
    }

    private static boolean axis(float x, float y, float z) {
        float length = x * x + y * y + z * z;
        // Squared length at or below 1e-6, meaning an axis under 0.001 long, counts as degenerate.
        return Float.isFinite(length) && length > 1.0E-6F;
    }
}
