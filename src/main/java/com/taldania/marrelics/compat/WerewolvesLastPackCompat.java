/*
 * Fills LastPackVertebraItem's static werewolfAccess field with an anonymous implementation backed
 * by Werewolves. The form query reads the player's werewolf data and folds the Werewolves form
 * enum into the item's HuntForm values through classify. The bleeding call wraps the Werewolves
 * bleeding effect in a new effect instance.
 */
package com.taldania.marrelics.compat;

import com.taldania.marrelics.MARRelicsMod;
import com.taldania.marrelics.items.LastPackVertebraItem;

import de.teamlapen.werewolves.api.entities.werewolf.WerewolfForm;
import de.teamlapen.werewolves.core.ModEffects;
import de.teamlapen.werewolves.entities.player.werewolf.WerewolfPlayer;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Wires the Vertebra of the Last Pack to the Werewolves mod: reports which werewolf form the
 * player is in and applies the Werewolves bleeding effect.
 */
public final class WerewolvesLastPackCompat {

    /**
     * The private constructor stops instantiation; the class exists only for its static methods.
     */
    private WerewolvesLastPackCompat() {
    }

    public static void init() {
        // Each call replaces the field with a fresh instance. Before init runs, the item keeps
        // whatever value the field already held.
        LastPackVertebraItem.werewolfAccess = new LastPackVertebraItem.WerewolfAccess() {
            @Override
            public LastPackVertebraItem.HuntForm form(Player player) {
                // A player with no werewolf data gives NOT_WEREWOLF. That differs from
                // UNTRANSFORMED, which classify returns when the data exists but no transformed
                // form is active.
                return WerewolfPlayer.getOptEx(player)
                        .map(wolf -> classify(wolf.getForm()))
                        .orElse(LastPackVertebraItem.HuntForm.NOT_WEREWOLF);
            }

            @Override
            public void applyBleeding(LivingEntity target, int durationTicks) {
                // Durations below 1 are raised to 1 tick, so zero or negative input still yields
                // an effect. Amplifier 0 is the lowest strength.
                target.m_7292_(new MobEffectInstance(
                        ModEffects.BLEEDING.get(),
                        Math.max(1, durationTicks),
                        0,
                        false, true, true));
            }
        };

        MARRelicsMod.LOGGER.info("Werewolves compatibility for Vertebra of the Last Pack initialized!");
    }

    private static LastPackVertebraItem.HuntForm classify(WerewolfForm form) {
        // This check runs first, so HUMAN reaches PARTIAL only when its form reports itself as
        // transformed.
        if (form == null || !form.isTransformed()) {
            return LastPackVertebraItem.HuntForm.UNTRANSFORMED;
        }
        if (form == WerewolfForm.HUMAN) {
            return LastPackVertebraItem.HuntForm.PARTIAL;
        }
        if (form == WerewolfForm.SURVIVALIST) {
            return LastPackVertebraItem.HuntForm.SURVIVALIST;
        }
        // Both beast forms count as BEAST; any other form is treated as untransformed
        return form == WerewolfForm.BEAST || form == WerewolfForm.BEAST4L
                ? LastPackVertebraItem.HuntForm.BEAST
                : LastPackVertebraItem.HuntForm.UNTRANSFORMED;
    }
}
