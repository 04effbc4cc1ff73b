/*
 * Wraps mana access so callers work whether or not the mod with id irons_spellbooks is loaded;
 * without it, reads return 0 and spending or restoring does nothing.
 */
package com.taldania.marrelics.util;

import com.taldania.marrelics.compat.IronSpellsCompat;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.ModList;

public final class Mana {

    private static Boolean present;

    private Mana() {}

    /**
     * Queries the mod list on the first call and caches the answer in present, so later calls skip
     * the lookup.
     */
    public static boolean available() {
        Boolean result = present;
        if (result == null) {
            result = ModList.get().isLoaded("irons_spellbooks");
            present = result;
        }
        return result;
    }

    public static float current(Player player) {
        return available() ? IronSpellsCompat.getPlayerMana(player) : 0F;
    }

    public static float max(Player player) {
        return available() ? IronSpellsCompat.getPlayerMaxMana(player) : 0F;
    }

    /**
     * Zero or negative amounts are ignored before any compat call.
     */
    public static void spend(Player player, float amount) {
        if (amount > 0F && available()) IronSpellsCompat.spendMana(player, amount);
    }

    public static void restore(Player player, float amount) {
        if (amount > 0F && available()) IronSpellsCompat.restoreMana(player, amount);
    }
}
