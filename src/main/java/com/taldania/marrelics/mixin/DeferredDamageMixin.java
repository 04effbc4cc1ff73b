/*
 * Hooks the return of Forge's onLivingDamage and replaces the final damage with whatever
 * LastDaySpoolEventHandler.defer gives back.
 */
package com.taldania.marrelics.mixin;

import com.taldania.marrelics.event.LastDaySpoolEventHandler;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.ForgeHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ForgeHooks.class, remap = false)
public abstract class DeferredDamageMixin {

    @Inject(method = "onLivingDamage", at = @At("RETURN"), cancellable = true, remap = false)
    private static void marrelics$deferFinalDamage(LivingEntity target, DamageSource source,
                                                   float amount, CallbackInfoReturnable<Float> cir) {
        // The value handed to defer is the amount after the damage event has run, not the raw
        // amount parameter.
        cir.setReturnValue(
                LastDaySpoolEventHandler.defer(target, source, cir.getReturnValue()));
    }
}
