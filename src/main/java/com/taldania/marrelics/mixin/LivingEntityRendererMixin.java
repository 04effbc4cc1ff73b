/*
 * Client render hooks on living entities. Disguised entities are drawn translucent with a
 * reflection skin. Entities in ClientShadowRegistry are drawn translucent with their own texture,
 * darkened, near-unlit, and tilted from lying flat to upright as their rise progress goes from 0
 * to 1. While NotYetDeadClientState reports an entity frozen, its partial tick is pinned to 0. The
 * rise transform pushes a pose at render HEAD and pops it at RETURN, and a thread-local stack
 * pairs the two calls.
 */
package com.taldania.marrelics.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.taldania.marrelics.client.ClientShadowRegistry;
import com.taldania.marrelics.client.NotYetDeadClientState;
import com.taldania.marrelics.client.render.FalseReflectionRender;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityRendererMixin {

    /**
     * Packed light with both block and sky level 1, so shadows render almost unlit.
     */
    private static final int SHADOW_LIGHT = LightTexture.m_109885_(1, 1);

    /**
     * Blocks the model is lowered at the start of the rise, fading to 0 as it stands.
     */
    private static final float RISE_SINK = 0.12f;

    /**
     * Peak upward lift in blocks, reached halfway through the rise.
     */
    private static final float RISE_LEVITATION = 0.1f;

    /**
     * Each render call pushes whether it pushed a pose, and riseEnd pops that entry. A stack
     * rather than one flag keeps nested renders matched, and ThreadLocal keeps threads apart.
     */
    @Unique
    private static final ThreadLocal<Deque<Boolean>> marrelics$risePushed =
            ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * Disguised entities return before the shadow check. If they have no reflection skin, the
     * vanilla render type is kept.
     */
    @Inject(method = "m_7225_", at = @At("HEAD"),
            cancellable = true, remap = false)
    private void marrelics$shadowsAreTranslucent(LivingEntity entity, boolean bodyVisible,
                                                 boolean translucent, boolean glowing,
                                                 CallbackInfoReturnable<RenderType> cir) {
        if (FalseReflectionRender.isDisguised(entity)) {
            ResourceLocation asReflection = FalseReflectionRender.reflectionSkin(entity);
            if (asReflection != null) cir.setReturnValue(RenderType.m_110473_(asReflection));
            return;
        }
        if (!ClientShadowRegistry.isShadow(entity)) return;
        ResourceLocation texture = marrelics$textureOf(entity);
        // If no texture can be found, the original render type stands rather than a translucent
        // one with no texture.
        if (texture == null) return;
        cir.setReturnValue(RenderType.m_110473_(texture));
    }

    /**
     * Replaces the model draw call inside the render method. require = 0 lets loading continue if
     * the call is not found.
     */
    @Redirect(
            method = "m_7392_(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/model/EntityModel;m_7695_(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;IIFFFF)V"
            ),
            remap = false,
            require = 0
    )
    private void marrelics$darkenShadow(EntityModel<?> model, PoseStack modelPose,
                                        VertexConsumer consumer, int light, int overlay,
                                        float red, float green, float blue, float alpha,
                                        net.minecraft.world.entity.LivingEntity entity,
                                        float entityYaw, float partialTick,
                                        PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Alpha 1.0 becomes 0.72 for disguised entities. Shadows also scale each colour channel,
        // so 1.0 becomes 0.34.
        if (FalseReflectionRender.isDisguised(entity)) {
            model.m_7695_(modelPose, consumer, light, overlay, red, green, blue, alpha * 0.72f);
        } else if (ClientShadowRegistry.isShadow(entity)) {
            model.m_7695_(modelPose, consumer, light, overlay,
                    red * 0.34f, green * 0.34f, blue * 0.34f, alpha * 0.72f);
        } else {
            model.m_7695_(modelPose, consumer, light, overlay, red, green, blue, alpha);
        }
    }

    /**
     * index 6 counts this as 0, entity 1, yaw 2, partial tick 3, pose 4, buffer 5, so 6 is the
     * packed light argument.
     */
    @ModifyVariable(
            method = "m_7392_(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("HEAD"),
            argsOnly = true, index = 6,
            remap = false,
            require = 0
    )
    private int marrelics$darkenShadowLight(int packedLight, LivingEntity entity, float entityYaw,
                                            float partialTick, PoseStack poseStack,
                                            MultiBufferSource buffer, int light) {
        return ClientShadowRegistry.isShadow(entity) ? SHADOW_LIGHT : packedLight;
    }

    /**
     * index 3 is the partial tick. Returning 0 for a frozen entity holds interpolation at the
     * start of the tick, so the model stops moving between frames.
     */
    @ModifyVariable(
            method = "m_7392_(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("HEAD"),
            argsOnly = true, index = 3,
            remap = false,
            require = 0
    )
    private float marrelics$holdStoppedFrame(float partialTick, LivingEntity entity,
                                             float entityYaw, float partial,
                                             PoseStack poseStack, MultiBufferSource buffer,
                                             int light) {
        return NotYetDeadClientState.isFrozen(entity.m_19879_()) ? 0f : partialTick;
    }

    @Inject(
            method = "m_7392_(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("HEAD"),
            remap = false,
            require = 0
    )
    private void marrelics$riseBegin(LivingEntity entity, float entityYaw, float partialTick,
                                     PoseStack poseStack, MultiBufferSource buffer,
                                     int packedLight, CallbackInfo ci) {
        // Non-shadows use progress 1, so they take the no-transform path, but they still push
        // FALSE to keep riseEnd paired.
        float progress = ClientShadowRegistry.isShadow(entity)
                ? ClientShadowRegistry.getRiseProgress(entity) : 1f;
        if (progress >= 1f) {
            marrelics$risePushed.get().push(Boolean.FALSE);
            return;
        }
        // Smoothstep easing. For progress 0.25: 0.0625 × 2.5 = 0.15625, giving a lying angle of
        // 84.375°. For progress 0.5, eased is 0.5 and the angle is 45°.
        float eased = progress * progress * (3f - 2f * progress);
        float lyingAngle = (1f - eased) * 90f;
        // Interpolates between entity.f_20884_ and entity.f_20883_ by partialTick.
        float bodyRot = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);

        // This pose is popped only by riseEnd, after the TRUE pushed below is popped.
        poseStack.m_85836_();
        // Eased 0 gives -0.12 (sunk). Eased 0.5 gives -0.06 + 0.1 = 0.04 (lifted). Eased 1 gives 0
        // + sin(π) × 0.1 = 0.
        poseStack.m_85837_(0, -RISE_SINK * (1f - eased)
                + Mth.m_14031_(eased * (float) Math.PI) * RISE_LEVITATION, 0);

        // Undoing the body yaw, tilting, then reapplying the yaw makes the tilt follow the body's
        // own facing rather than a fixed world axis.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-bodyRot));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(lyingAngle));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(bodyRot));
        marrelics$risePushed.get().push(Boolean.TRUE);
    }

    @Inject(
            method = "m_7392_(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("RETURN"),
            remap = false,
            require = 0
    )
    private void marrelics$riseEnd(LivingEntity entity, float entityYaw, float partialTick,
                                   PoseStack poseStack, MultiBufferSource buffer,
                                   int packedLight, CallbackInfo ci) {
        Deque<Boolean> stack = marrelics$risePushed.get();
        // An empty stack means no HEAD entry was recorded, so there is nothing to pop.
        if (stack.isEmpty()) return;
        // Every call pops one entry, but the pose is popped only when riseBegin pushed one.
        if (Boolean.TRUE.equals(stack.pop())) poseStack.m_85849_();
    }

    /**
     * Asks the entity render dispatcher for this entity's renderer and texture. Any exception or
     * missing renderer gives null, and the callers then keep the vanilla render type.
     */
    @Unique
    private static ResourceLocation marrelics$textureOf(LivingEntity entity) {
        try {
            Minecraft mc = Minecraft.m_91087_();
            EntityRenderer<LivingEntity> renderer =
                    (EntityRenderer<LivingEntity>) mc.m_91290_().m_114382_(entity);
            return renderer == null ? null : renderer.m_5478_(entity);
        } catch (Exception e) {
            return null;
        }
    }
}
