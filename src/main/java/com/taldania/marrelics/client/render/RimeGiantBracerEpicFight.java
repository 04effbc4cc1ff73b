/*
 * Connects the bracer's visuals to Epic Fight's animated armature in two ways: a Curios renderer
 * for third-person drawing, and a patched layer added to Epic Fight's first-person renderer. Both
 * routes end in the shared static draw. It finds the hand joint on the chosen side and checks that
 * joint's pose matrix. It then moves the pose stack onto that hand and hands off to
 * RimeGiantBracerVisuals.draw. registerCurioRenderer must run once to install the renderer, and
 * onRenderTick must be called each render tick so that any new first-person renderer instance gets
 * the layer.
 */
package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.taldania.marrelics.config.ClientConfig;
import com.taldania.marrelics.registry.ModItems;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;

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

public final class RimeGiantBracerEpicFight {
    /**
     * The first-person renderer that last received the layer. Comparing against it keeps the layer
     * from being added twice to one instance, while a replaced renderer still gets a fresh layer.
     */
    private static FirstPersonRenderer attached;
    
    private RimeGiantBracerEpicFight() {}
    
    public static void registerCurioRenderer() {
        CuriosRendererRegistry.register((Item) ModItems.RIME_GIANT_BRACER.get(), Renderer::new);
    }
    
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        // Only the START phase does any work, so the check runs once per frame before rendering.
        if (event.phase != TickEvent.Phase.START) return;
        RenderEngine engine = ClientEngine.getInstance().renderEngine;
        if (engine == null) return;
        FirstPersonRenderer fpr = engine.getFirstPersonRenderer();
        if (fpr == null || fpr == attached) return;
        // The marker layer's class is the key for this patched layer; the marker layer's own
        // render method is empty.
        fpr.addPatchedLayer(RimeGiantBracerMarkerLayer.class, new FirstPersonLayer());
        attached = fpr;
    }
    
    /**
     * slot is the Curios slot index that picks the arm. forearmFactor is passed straight through
     * to the visuals: 1.0 from the third-person path and 0.5 from the first-person path.
     */
    static void draw(LivingEntityPatch<?> entitypatch, LivingEntity entity, int slot,
            PoseStack poseStack, MultiBufferSource bufferIn, int light,
            OpenMatrix4f[] poses, float partialTick, float forearmFactor) {
        Armature armature = entitypatch.getArmature();
        if (armature == null) return;
        
        // During a shadow pass the bracer is drawn only when the client config allows relic
        // shadows. The shadow flag is also forwarded to the visuals.
        boolean shadow = ShaderPass.shadow();
        if (shadow && !ClientConfig.relicShadows()) return;
        
        boolean leftSide = RimeGiantBracerVisuals.onLeftArm(entity, slot);
        String handJoint = leftSide ? "Hand_L" : "Hand_R";
        Joint joint = armature.searchJointByName(handJoint);
        // A missing joint, or an id outside the poses array, would break the index below, so the
        // draw is skipped instead.
        if (joint == null || joint.getId() < 0 || joint.getId() >= poses.length) return;
        
        OpenMatrix4f handTransform = poses[joint.getId()];
        // Skips poses whose rotation rows are near zero length or non-finite, or whose translation
        // is non-finite, since the hand transform built from them would be unusable.
        if (handTransform == null || !sound(handTransform)) return;
        
        RimeGiantBracerVisuals.arm(leftSide).m_233569_();
        
        poseStack.m_85836_();
        // The joint's current pose is multiplied by its to-origin matrix before it goes onto the
        // stack, so model-space geometry lands on the animated hand.
        MathUtils.mulStack(poseStack,
                new OpenMatrix4f(handTransform).mulBack(joint.getToOrigin()));
        poseStack.m_85837_(0.0D, 1.5D, 0.0D);
        poseStack.m_85841_(-1.0F, -1.0F, 1.0F);
        RimeGiantBracerVisuals.draw(entity, leftSide, poseStack, bufferIn, light, partialTick, forearmFactor, shadow);
        poseStack.m_85849_();
    }
    
    /**
     * Tests each of the three rotation rows, then sums the translation row. Any NaN or infinite
     * component makes that sum non-finite, so one check covers all three components.
     */
    private static boolean sound(OpenMatrix4f m) {
        return notDegenerate(m.m00, m.m01, m.m02)
                && notDegenerate(m.m10, m.m11, m.m12)
                && notDegenerate(m.m20, m.m21, m.m22)
                && Float.isFinite(m.m30 + m.m31 + m.m32);
    }
    
    private static boolean notDegenerate(float x, float y, float z) {
        float lengthSquared = x * x + y * y + z * z;
        // The squared length must be finite and above 1e-6, which means a row length above 0.001.
        // For example, the row (0.0005, 0, 0) gives 2.5e-7 and is rejected.
        return Float.isFinite(lengthSquared) && lengthSquared > 0.000001F;
    }
    
    /**
     * Curios renderer for the bracer that also serves Epic Fight's curio path: render handles the
     * vanilla model, and draw handles the animated armature.
     */
    public static final class Renderer extends RimeGiantBracerRenderer
            implements CuriosCompat.EpicFightCurioRenderer {
        
        @Override
        public <T extends LivingEntity, M extends EntityModel<T>> void render(ItemStack stack,
                SlotContext slotContext, PoseStack poseStack, RenderLayerParent<T, M> renderLayerParent,
                MultiBufferSource bufferIn, int light, float limbSwing, float limbSwingAmount,
                float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
            // Returns without drawing when EpicFightFirstPerson.drawsUnseenModel reports true for
            // this entity and pose stack.
            if (EpicFightFirstPerson.drawsUnseenModel(slotContext.entity(), poseStack)) return;
            super.render(stack, slotContext, poseStack, renderLayerParent, bufferIn, light,
                    limbSwing, limbSwingAmount, partialTicks, ageInTicks, netHeadYaw, headPitch);
        }
        
        public void draw(ItemStack stack, SlotContext slotContext,
                LivingEntityPatch<LivingEntity> entityPatch, LivingEntity entity,
                CuriosLayer<LivingEntity, EntityModel<LivingEntity>> layer, PoseStack poseStack,
                MultiBufferSource bufferIn, int light, OpenMatrix4f[] poses, float bob,
                float netHeadYaw, float headPitch, float partialTicks) {
            // The Curios slot index chooses the arm, and the full forearm factor of 1.0 is used on
            // this path.
            RimeGiantBracerEpicFight.draw(entityPatch, entity, slotContext.index(),
                    poseStack, bufferIn, light, poses, partialTicks, 1.0F);
        }
    }
    
    /**
     * Patched first-person layer that draws the bracer once for each shown slot of a client
     * player, at half forearm factor.
     */
    public static final class FirstPersonLayer extends PatchedLayer<
            LivingEntity,
            LivingEntityPatch<LivingEntity>,
            HumanoidModel<LivingEntity>,
            RenderLayer<LivingEntity, HumanoidModel<LivingEntity>>> {
        
        protected void renderLayer(LivingEntityPatch<LivingEntity> entitypatch,
                LivingEntity entity,
                RenderLayer<LivingEntity, HumanoidModel<LivingEntity>> renderLayer,
                PoseStack poseStack, MultiBufferSource bufferIn, int light,
                OpenMatrix4f[] poses, float bob, float netHeadYaw, float headPitch,
                float partialTicks) {
            // Only client players have shown slots, so any other entity draws nothing here.
            if (!(entity instanceof AbstractClientPlayer player)) return;
            for (int slot : RimeGiantBracerVisuals.shownSlots(player)) {
                boolean leftSide = RimeGiantBracerVisuals.onLeftArm(player, slot);
                // For the local player, the POV settings can hide either arm. The arm's own
                // visibility entry wins, and visibilityOthers is the fallback when the arm has no
                // entry. A hidden arm skips only that slot, and the loop goes on.
                if ((Object) entitypatch instanceof LocalPlayerPatch localPlayerPatch) {
                    AnimationSubFileReader.PovSettings povSettings = localPlayerPatch.getPovSettings();
                    if (povSettings != null && !povSettings.visibilities()
                            .getOrDefault(leftSide ? "leftArm" : "rightArm",
                                    povSettings.visibilityOthers())) continue;
                }
                RimeGiantBracerEpicFight.draw(entitypatch, entity, slot, poseStack, bufferIn, light,
                        poses, partialTicks, 0.5F);
            }
        }
    }
}
