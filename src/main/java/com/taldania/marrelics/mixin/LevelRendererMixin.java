package com.taldania.marrelics.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.taldania.marrelics.client.TimeDilationClient;
import com.taldania.marrelics.client.render.frost.FrostRender;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Wraps the level's draw of each entity for the Rime Giant's Bracer: the frost decides whether the
 * entity wears ice, and a slowed creature is drawn at its own partial tick; both are put back after.
 */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin {

    /**
     * The frost decides, before the entity is drawn, whether it wears ice.
     */
    @Inject(method = "m_109517_", at = @At("HEAD"), remap = false)
    private void marrelics$beginEntity(Entity entity, double camX, double camY, double camZ,
                                       float partialTick, PoseStack poseStack,
                                       MultiBufferSource buffers, CallbackInfo ci) {
        FrostRender.beginLevelEntity(entity);
    }

    /**
     * The partial tick the entity is drawn with; a slowed creature gets its local one, which the
     * frame timer also holds until the draw ends.
     */
    @ModifyVariable(method = "m_109517_", at = @At("HEAD"), argsOnly = true, remap = false)
    private float marrelics$localPartialTick(float partialTick, Entity entity, double camX,
                                             double camY, double camZ, float partial,
                                             PoseStack poseStack, MultiBufferSource buffers) {
        // Every later use of the partial tick in this draw sees the returned value.
        return TimeDilationClient.beginEntityFrame(entity, partialTick);
    }

    @Inject(method = "m_109517_", at = @At("RETURN"), remap = false)
    private void marrelics$endEntity(Entity entity, double camX, double camY, double camZ,
                                     float partialTick, PoseStack poseStack,
                                     MultiBufferSource buffers, CallbackInfo ci) {
        // Both are closed on return, so each begin at the head is matched once per entity draw.
        TimeDilationClient.endEntityFrame();
        FrostRender.endLevelEntity();
    }
}
