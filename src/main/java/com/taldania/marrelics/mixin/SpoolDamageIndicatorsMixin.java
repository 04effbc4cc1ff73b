/*
 * Hooks spawnHurtParticles in another mod's RetroDamageIndicators class; @Pseudo and require = 0
 * let this load even when that class or method is absent. It cancels the particles for a player
 * whose health fell by less than one point, but only while LastDaySpoolClientState reports recent
 * wounds for that UUID at the level's current m_46467_ value.
 */
package com.taldania.marrelics.mixin;

import com.taldania.marrelics.client.LastDaySpoolClientState;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.github.alexmodguy.retrodamageindicators.RetroDamageIndicators", remap = false)
public abstract class SpoolDamageIndicatorsMixin {
    @Inject(method = "spawnHurtParticles", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void marrelics$skipFractionalSpoolNumbers(Entity entity, float healthChange, CallbackInfo ci) {
        // For example, a change of -0.5 is cancelled, while -1.0 and +0.2 still spawn numbers.
        if (healthChange < 0.0F && healthChange > -1.0F
                && entity instanceof Player
                && LastDaySpoolClientState.hasRecentWounds(entity.m_20148_(), entity.m_9236_().m_46467_())) {
            ci.cancel();
        }
    }
}
