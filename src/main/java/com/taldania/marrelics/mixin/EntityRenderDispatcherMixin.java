/*
 * Hooks the dispatcher's entity render method m_114384_ at two points. At its head, the
 * buffer-source argument is replaced by whatever FrostRender.beginRenderer returns for that entity
 * and light value. At its return, FrostRender.endRenderer is called to close the pairing opened
 * for that render.
 */
package com.taldania.marrelics.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.taldania.marrelics.client.render.frost.FrostRender;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands an entity's renderer the frost's buffers when the entity wears ice; every render is
 * matched by one endRenderer, nested renders included.
 */
@Mixin(EntityRenderDispatcher.class)
public abstract class EntityRenderDispatcherMixin {

    /**
     * Only the buffers parameter is rewritten; the other arguments are captured so beginRenderer
     * sees the entity and packed light before any drawing uses the buffers.
     */
    @ModifyVariable(method = "m_114384_", at = @At("HEAD"), argsOnly = true, remap = false)
    private MultiBufferSource marrelics$frostBuffers(MultiBufferSource buffers, Entity entity,
                                                     double x, double y, double z, float yaw,
                                                     float partialTick, PoseStack poseStack,
                                                     MultiBufferSource levelBuffers, int packedLight) {
        return FrostRender.beginRenderer(entity, buffers, packedLight);
    }

    /**
     * Runs on each normal return of the method, after the entity has been drawn into the swapped
     * buffers.
     */
    @Inject(method = "m_114384_", at = @At("RETURN"), remap = false)
    private void marrelics$frostDone(Entity entity, double x, double y, double z, float yaw,
                                     float partialTick, PoseStack poseStack,
                                     MultiBufferSource buffers, int packedLight, CallbackInfo ci) {
        FrostRender.endRenderer();
    }
}
