/*
 * Hides relics from the relics library's equipment lookups while an entity has the
 * marrelics:shadow_void effect. Single-item lookups return an empty stack and list lookups return
 * an empty list, unless ShadowVoidHooks reports a bypass.
 */
package com.taldania.marrelics.mixin;

import com.taldania.marrelics.util.ShadowVoidHooks;

import it.hurts.sskirillss.relics.utils.EntityUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = EntityUtils.class, remap = false)
public abstract class EntityUtilsMixin {
    @Unique
    private static boolean hasShadowVoid(LivingEntity entity) {
        if (entity == null) return false;
        // The bypass is checked first, so while it is active the effect is ignored and relics
        // resolve normally.
        if (ShadowVoidHooks.isBypassed()) return false;
        for (MobEffectInstance instance : entity.m_21220_()) {
            ResourceLocation rl = BuiltInRegistries.f_256974_.m_7981_(instance.m_19544_());
            if (rl != null && rl.m_135827_().equals("marrelics") && rl.m_135815_().equals("shadow_void")) return true;
        }
        return false;
    }

    /**
     * At HEAD, setting a return value skips the original search entirely.
     */
    @Inject(method = "findEquippedCurio", at = @At("HEAD"), cancellable = true)
    private static void shadowVoid$hideRelic(Entity entity, Item item, CallbackInfoReturnable<ItemStack> cir) {
        if (entity instanceof LivingEntity living && hasShadowVoid(living)) {
            cir.setReturnValue(ItemStack.f_41583_);
        }
    }

    /**
     * At RETURN, the original list is built and then replaced with a new empty list, so callers
     * still receive a list they can modify.
     */
    @Inject(method = "getEquippedRelics", at = @At("RETURN"), cancellable = true)
    private static void shadowVoid$filterRelics(LivingEntity entity, CallbackInfoReturnable<List<ItemStack>> cir) {
        if (hasShadowVoid(entity)) {
            cir.setReturnValue(new ArrayList<>());
        }
    }
}
