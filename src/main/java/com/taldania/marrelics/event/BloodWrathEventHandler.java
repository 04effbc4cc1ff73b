/*
 * Multiplies the damage that living attackers deal while they carry Blood Wrath, and clears that
 * effect from players as they log in. On the server, the high-priority hurt handler skips damage
 * tagged as ability damage, takes the attacker from the causing entity or else the direct one, and
 * scales the amount only when that attacker has wrath, no Shadow Void and a non-empty main hand.
 */
package com.taldania.marrelics.event;

import com.taldania.marrelics.registry.ModDamageTypeTags;
import com.taldania.marrelics.registry.ModEffects;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class BloodWrathEventHandler {

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        // Wrath does not carry over into a new login.
        event.getEntity().m_21195_(ModEffects.BLOOD_WRATH.get());
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        if (event.getSource().m_269533_(ModDamageTypeTags.IS_ABILITY_DAMAGE)) return;
        Entity sourceEntity = event.getSource().m_7639_();
        // Falls back to the direct entity when the source records no causing entity.
        if (sourceEntity == null) {
            sourceEntity = event.getSource().m_7640_();
        }
        if (sourceEntity instanceof LivingEntity attacker) {
            // No Blood Wrath bonus while the attacker is under Shadow Void.
            if (attacker.m_21023_(ModEffects.SHADOW_VOID.get())) return;

            MobEffectInstance wrath = attacker.m_21124_(ModEffects.BLOOD_WRATH.get());
            if (wrath == null) return;

            ItemStack weapon = attacker.m_21205_();
            // An empty main hand gets no bonus even while wrath is active.
            if (weapon.m_41619_()) return;

            // Each wrath level adds 25% damage: level 1 is +25%, level 2 is +50%, and so on.
            int amplifier = wrath.m_19564_();
            // Amplifier 0 gives 1.25, so a 10 damage hit becomes 12.5; amplifier 1 gives 1.5,
            // making it 15.
            float multiplier = 1.0f + 0.25f * (amplifier + 1);
            event.setAmount(event.getAmount() * multiplier);
        }
    }
}
