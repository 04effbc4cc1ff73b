/*
 * Switches off the passive behaviour of curios backed by ItemizedCurioCapability while the wearer
 * has the marrelics:shadow_void effect. Each hook runs at the head of its method and, when the
 * effect is present, cancels the tick or forces a neutral answer. Zero is forced for fortune and
 * looting, and false for piglin neutrality, the ender-mask check and walking on powdered snow.
 * Without the effect, every method runs unchanged.
 */
package com.taldania.marrelics.mixin;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.level.storage.loot.LootContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.common.capability.ItemizedCurioCapability;

@Mixin(value = ItemizedCurioCapability.class, remap = false)
public abstract class ItemizedCurioCapabilityMixin {
    /**
     * Scans active effects by registry id. Unlike the relics-side check, it never consults
     * ShadowVoidHooks, so no bypass applies here.
     */
    @Unique
    private static boolean hasShadowVoid(LivingEntity entity) {
        if (entity == null) return false;
        for (MobEffectInstance instance : entity.m_21220_()) {
            ResourceLocation rl = BuiltInRegistries.f_256974_.m_7981_(instance.m_19544_());
            if (rl != null && rl.m_135827_().equals("marrelics") && rl.m_135815_().equals("shadow_void")) return true;
        }
        return false;
    }

    /**
     * Cancelling at HEAD skips the curio's whole per-tick behaviour for that slot.
     */
    @Inject(method = "curioTick", at = @At("HEAD"), cancellable = true)
    private void shadowVoid$disableTick(SlotContext context, CallbackInfo ci) {
        if (hasShadowVoid(context.entity())) {
            ci.cancel();
        }
    }

    /**
     * Returning 0 removes this curio's fortune bonus. The incoming lootContext is not consulted.
     */
    @Inject(method = "getFortuneLevel", at = @At("HEAD"), cancellable = true)
    private void shadowVoid$disableFortune(SlotContext context, LootContext lootContext, CallbackInfoReturnable<Integer> cir) {
        if (hasShadowVoid(context.entity())) {
            cir.setReturnValue(0);
        }
    }

    /**
     * Returns 0 however large the lootingLevel passed in is.
     */
    @Inject(method = "getLootingLevel", at = @At("HEAD"), cancellable = true)
    private void shadowVoid$disableLooting(SlotContext context, DamageSource source, LivingEntity target, int lootingLevel, CallbackInfoReturnable<Integer> cir) {
        if (hasShadowVoid(context.entity())) {
            cir.setReturnValue(0);
        }
    }

    /**
     * Returning false makes this curio no longer count toward piglin neutrality.
     */
    @Inject(method = "makesPiglinsNeutral", at = @At("HEAD"), cancellable = true)
    private void shadowVoid$disablePiglin(SlotContext context, CallbackInfoReturnable<Boolean> cir) {
        if (hasShadowVoid(context.entity())) {
            cir.setReturnValue(false);
        }
    }

    /**
     * Returning false means this curio no longer counts as a mask when the given EnderMan checks
     * the wearer.
     */
    @Inject(method = "isEnderMask", at = @At("HEAD"), cancellable = true)
    private void shadowVoid$disableEnderMask(SlotContext context, EnderMan enderMan, CallbackInfoReturnable<Boolean> cir) {
        if (hasShadowVoid(context.entity())) {
            cir.setReturnValue(false);
        }
    }

    /**
     * Returning false removes this curio's ability to let the wearer walk on powdered snow.
     */
    @Inject(method = "canWalkOnPowderedSnow", at = @At("HEAD"), cancellable = true)
    private void shadowVoid$disableSnowWalk(SlotContext context, CallbackInfoReturnable<Boolean> cir) {
        if (hasShadowVoid(context.entity())) {
            cir.setReturnValue(false);
        }
    }
}
