/*
 * Checks that mod config values are read and can be changed at runtime, and that relic loot
 * follows both the loot switch and which companion mods are loaded. The first test reads the
 * defaults, sets two values and puts the defaults back in a finally block so later tests start
 * from them. The second test flips the loot switch and Blood Magic's loaded flag, and after each
 * change posts a config reloading event before checking loot through hasLoot.
 */
package com.taldania.marrelics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldania.marrelics.config.ClientConfig;
import com.taldania.marrelics.config.ModConfig;
import com.taldania.marrelics.registry.ModItems;

import it.hurts.octostudios.octolib.modules.config.ConfigManager;
import it.hurts.sskirillss.relics.items.relics.base.IRelicItem;
import it.hurts.sskirillss.relics.items.relics.base.data.loot.LootData;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import org.junit.jupiter.api.Test;

/** J02: config values are read; per-relic configs are registered; loot rules follow config and mods. */
class J02ConfigTest extends ModTestBase {

    @Test
    void j02_configDefaultsAndSetValuesAreRead() {
        assertTrue(ModConfig.ENABLE_RELIC_LOOT.get());
        // The chalice's chance is expected to equal the base constant itself.
        assertEquals(ModConfig.BASE_RELIC_LOOT_CHANCE, ModConfig.CHALICE_LOOT_CHANCE.get());
        assertEquals(3, ModConfig.SETH_BLADE_ABANDON_DAYS.get());
        assertTrue(ClientConfig.firstPersonShields());
        assertFalse(ClientConfig.relicShadows());

        // These values are set before the try. The finally then restores the defaults read above,
        // false and 3, even if an assertion fails.
        ClientConfig.RELIC_SHADOWS.set(true);
        ModConfig.SETH_BLADE_ABANDON_DAYS.set(0);
        try {
            assertTrue(ClientConfig.relicShadows());
            assertEquals(0, ModConfig.SETH_BLADE_ABANDON_DAYS.get());
        } finally {
            ClientConfig.RELIC_SHADOWS.set(false);
            ModConfig.SETH_BLADE_ABANDON_DAYS.set(3);
        }
    }

    @Test
    void j02_lootRulesFollowTheConfigAndTheCompanionMods() {
        // Only some relics get a per-relic config under this path; the Armlet of Pain has none.
        assertNotNull(ConfigManager.getConfig("marrelics/relics/crimson_shield"));
        assertNull(ConfigManager.getConfig("marrelics/relics/armlet_of_pain"));

        // Blood Magic is not loaded: its relics leave the chests, the others stay.
        assertTrue(hasLoot(ModItems.CRIMSON_SHIELD.get()));
        // With Blood Magic not loaded, the ring has neither loot entries nor collections, while
        // the shield has some.
        assertFalse(hasLoot(ModItems.BLOOD_SHIELD_RING.get()));

        try {
            ModConfig.ENABLE_RELIC_LOOT.set(false);
            // Setting the value alone is not what is checked. The reloading event is posted after
            // every change so the loot data is rebuilt from the new values.
            reloadConfig();
            assertFalse(hasLoot(ModItems.CRIMSON_SHIELD.get()));

            ModConfig.ENABLE_RELIC_LOOT.set(true);
            // With the switch back on and Blood Magic marked loaded, both relics are expected to
            // get loot again.
            ModList.get().setLoaded("bloodmagic", true);
            reloadConfig();
            assertTrue(hasLoot(ModItems.CRIMSON_SHIELD.get()));
            assertTrue(hasLoot(ModItems.BLOOD_SHIELD_RING.get()));
        } finally {
            // The value and the mod flag are put back first, then a single reload rebuilds loot
            // for the defaults.
            ModConfig.ENABLE_RELIC_LOOT.set(true);
            ModList.get().setLoaded("bloodmagic", false);
            reloadConfig();
        }
    }

    private static void reloadConfig() {
        // Takes the first config in the loading context, so this relies on the loot config being
        // at index 0; an empty list would throw.
        var config = ModLoadingContext.get().getConfigs().get(0);
        ModLoadingContext.get().getActiveModBus().post(new ModConfigEvent.Reloading(config));
    }

    /**
     * The relic arrives as Object and is cast to IRelicItem, so a non-relic item throws
     * ClassCastException. Loot counts as present if either list is non-empty.
     */
    private static boolean hasLoot(Object relic) {
        LootData loot = ((IRelicItem) relic).getRelicData().getLoot();
        return !loot.entries().isEmpty() || !loot.collections().isEmpty();
    }
}
