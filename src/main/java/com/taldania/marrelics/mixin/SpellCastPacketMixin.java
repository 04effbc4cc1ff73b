/*
 * Runs at the start of the server-side handle of SpellCastPacket and can refuse the cast. It
 * refuses for two reasons: the sender has an active effect registered as marrelics:shadow_void, or
 * WarHelmetEventHandler reports the sender's UUID as duel-locked. A refused cast sends the sender
 * a translatable message and forces handle to return false.
 */
package com.taldania.marrelics.mixin;

import com.taldania.marrelics.event.WarHelmetEventHandler;

import it.hurts.sskirillss.relics.network.packets.abilities.SpellCastPacket;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.network.NetworkEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Интерсептор активации абилити на сервере: блокирует каст под эффектом shadow_void
 * и при дуэльной блокировке.
 */
@Mixin(value = SpellCastPacket.class, remap = false)
public abstract class SpellCastPacketMixin {

    /**
     * Looks up the registry key of each effect instance the player holds and compares namespace
     * and path as strings, so the effect is matched by id alone. A null player gives false.
     */
    private static boolean hasShadowVoid(ServerPlayer sp) {
        if (sp == null) return false;
        for (MobEffectInstance mei : sp.m_21220_()) {
            ResourceLocation loc = BuiltInRegistries.f_256974_.m_7981_(mei.m_19544_());
            // A null key is skipped rather than compared.
            if (loc != null && loc.m_135827_().equals("marrelics") && loc.m_135815_().equals("shadow_void")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Because the injection is at HEAD and cancellable, setting a return value ends handle before
     * any of its own code runs.
     */
    @Inject(method = "handle", at = @At("HEAD"), cancellable = true)
    private void marrelics$blockCast(Supplier<NetworkEvent.Context> ctx, CallbackInfoReturnable<Boolean> cir) {
        ServerPlayer sp = ctx.get().getSender();
        // A packet with no sender is left to the normal handler.
        if (sp == null) return;
        // Shadow void is checked first, so a player who is both sealed and duel-locked sees only
        // the sealed message.
        if (hasShadowVoid(sp)) {
            sp.m_5661_(Component.m_237115_("message.marrelics.shade_blade.sealed"), true);
            cir.setReturnValue(false);
            return;
        }
        if (WarHelmetEventHandler.isDuelLocked(sp.m_20148_())) {
            sp.m_5661_(Component.m_237115_("message.marrelics.war_helmet.duel_lock"), true);
            cir.setReturnValue(false);
        }
    }
}
