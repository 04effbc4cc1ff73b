/*
 * Appends code to the end of the LocalPlayer method m_108760_ that clears the fields f_20916_ and
 * f_20917_ on that player, but only when SilentHurtClientState.consume() returns true.
 */
package com.taldania.marrelics.mixin;

import com.taldania.marrelics.client.SilentHurtClientState;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LocalPlayer.class)
public abstract class LocalPlayerMixin {
    /**
     * With require = 0, no error is raised if no method matches this name. With remap = false, the
     * target name is used exactly as written.
     */
    @Inject(method = "m_108760_(F)V", at = @At("TAIL"), remap = false, require = 0)
    private void marrelics$swallowSilentHit(float health, CallbackInfo ci) {
        // Every call asks consume() first, and an ordinary hit returns here untouched.
        if (!SilentHurtClientState.consume()) return;
        LocalPlayer self = (LocalPlayer) (Object) this;
        // Silent hurt suppresses the hit feedback.
        self.f_20916_ = 0;
        self.f_20917_ = 0;
    }
}
