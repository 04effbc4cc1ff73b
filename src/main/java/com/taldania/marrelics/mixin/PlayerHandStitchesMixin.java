/*
 * Hooks the first-person hand rendering in PlayerRenderer, so SpoolStitchLayer.renderHand runs
 * each time that rendering returns. It is given the same pose stack, buffers, light, player, arm
 * and armwear parts that the hand was drawn with.
 */
package com.taldania.marrelics.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.taldania.marrelics.client.render.SpoolStitchLayer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerRenderer.class)
public abstract class PlayerHandStitchesMixin {

    /**
     * Both a plain name and an m_ name are listed with remapping off, so the hook can attach to
     * whichever name the target has. The parameters must match the target's arguments in order,
     * followed by CallbackInfo.
     */
    @Inject(method = {"renderHand", "m_117775_"}, at = @At("RETURN"), remap = false)
    private void marrelics$skinStitches(PoseStack poseStack, MultiBufferSource buffers, int light,
                                        AbstractClientPlayer player, ModelPart arm, ModelPart armwear,
                                        CallbackInfo ci) {
        // Draws the stitches after the first-person hand has been rendered.
        SpoolStitchLayer.renderHand(poseStack, buffers, light, player, arm, armwear);
    }
}
