/*
 * Registers a per-relic config file for each released relic. It then decides, from the global loot
 * switch and the companion mods loaded, whether each relic keeps its chest loot. register must run
 * first: it sets the flag applyLootRules checks and then calls it once. applyLootRules can run
 * again later. It rebuilds each relic's loot from a map of saved originals, so a relic cleared on
 * one call gets its own loot back on a later call once the switch and mods allow it.
 */
package com.taldania.marrelics.config;

import com.taldania.marrelics.MARRelicsMod;
import com.taldania.marrelics.registry.ModItems;
import com.taldania.marrelics.util.RelicRollout;

import it.hurts.octostudios.octolib.modules.config.ConfigManager;
import it.hurts.sskirillss.relics.config.data.RelicConfigData;
import it.hurts.sskirillss.relics.items.relics.base.IRelicItem;
import it.hurts.sskirillss.relics.items.relics.base.data.loot.LootData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.RegistryObject;

public class ModConfigs {
    /**
     * Relics not yet released are skipped in both methods, so an entry here gets no config file or
     * loot handling until it is released.
     */
    private static final List<RegistryObject<Item>> RELICS = List.of(
            ModItems.BLOOD_SHIELD_RING,
            ModItems.APOSTLE_OF_DECAY,
            ModItems.HEART_OF_MONSTER,
            ModItems.SALTED_SHIV,
            ModItems.BLOOD_RAPIER,
            ModItems.WAR_HELMET,
            ModItems.DEMONIC_CROWN,
            ModItems.BLOODGRIMOIRE,
            ModItems.SETH_BLADE,
            ModItems.MANA_FLUX_VEIL,
            ModItems.CRIMSON_SHIELD,
            ModItems.ILLUSION_CAPE,
            ModItems.MANA_BREAK,
            ModItems.INEXHAUSTIBLE_CHALICE,
            ModItems.IMMUNE_BAR,
            ModItems.DAMONS_BLESSING,
            ModItems.SUNPIERCER,
            ModItems.SHADE_BLADE,
            ModItems.PRISM_OF_RETRIBUTION,
            ModItems.DEAD_LIGHT_LANTERN,
            ModItems.ICHOR_VESSEL,
            ModItems.OBLIVION_SCEPTER,
            ModItems.LAST_PACK_VERTEBRA,
            ModItems.NOT_YET_DEAD_RING,
            ModItems.LAST_DAY_SPOOL,
            ModItems.ARMLET_OF_PAIN,
            ModItems.RIME_GIANT_BRACER
    );

    /**
     * Relics whose chest loot needs Blood Magic; BLOODGRIMOIRE appears here and in the Iron's
     * Spells list, so it keeps loot only when both mods are loaded.
     */
    private static final List<RegistryObject<Item>> BLOOD_MAGIC_RELICS = List.of(
            ModItems.BLOOD_SHIELD_RING,
            ModItems.BLOOD_RAPIER,
            ModItems.BLOODGRIMOIRE
    );

    private static final List<RegistryObject<Item>> IRON_SPELLS_RELICS = List.of(
            ModItems.MANA_FLUX_VEIL,
            ModItems.BLOODGRIMOIRE,
            ModItems.OBLIVION_SCEPTER
    );

    private static final List<RegistryObject<Item>> WEREWOLVES_RELICS = List.of(
            ModItems.LAST_PACK_VERTEBRA
    );

    /**
     * Keyed by registry id. Each relic's loot is saved on the first pass, before anything is
     * cleared, so the map always holds the relic's own data rather than an empty result.
     */
    private static final Map<ResourceLocation, LootData> ORIGINAL_LOOT = new HashMap<>();

    /**
     * Keeps applyLootRules from acting before register has created the relic configs.
     */
    private static boolean registered = false;

    public static void register() {
        for (RegistryObject<Item> relicHolder : RELICS) {
            if (!RelicRollout.isReleased(relicHolder)) {
                continue;
            }
            String relicId = relicHolder.getId().m_135815_();
            // A relic whose id path is <path> gets the config name marrelics/relics/<path>.
            String configName = "marrelics/relics/" + relicId;

            try {
                RelicConfigData configData = new RelicConfigData((IRelicItem) relicHolder.get());
                ConfigManager.registerConfig(configName, configData);
            } catch (Exception e) {
                MARRelicsMod.LOGGER.error("Failed to register config for relic: " + relicId, e);
            }
        }

        registered = true;
        applyLootRules();
    }

    public static void applyLootRules() {
        if (!registered) {
            return;
        }

        boolean lootEnabled = ModConfig.ENABLE_RELIC_LOOT.get();
        boolean bloodMagic = ModList.get().isLoaded("bloodmagic");
        boolean ironSpells = ModList.get().isLoaded("irons_spellbooks");
        boolean werewolves = ModList.get().isLoaded("werewolves");

        int cleared = 0;
        // tracked counts every released relic, including any whose processing throws below, while
        // cleared counts only relics actually emptied, so the log can show fewer cleared than
        // excluded.
        int tracked = 0;
        for (RegistryObject<Item> relicHolder : RELICS) {
            if (!RelicRollout.isReleased(relicHolder)) {
                continue;
            }
            tracked++;
            try {
                IRelicItem relic = (IRelicItem) relicHolder.get();

                // Remember the relic's own loot data so it can be restored later
                ORIGINAL_LOOT.computeIfAbsent(relicHolder.getId(),
                        id -> relic.getRelicData().getLoot());

                // Example: with loot enabled, Blood Magic loaded and Iron's Spells absent,
                // BLOOD_RAPIER keeps its loot, but BLOODGRIMOIRE and OBLIVION_SCEPTER are cleared.
                // Relics in none of the lists depend only on lootEnabled.
                boolean keepLoot = lootEnabled
                        && (bloodMagic || !BLOOD_MAGIC_RELICS.contains(relicHolder))
                        && (ironSpells || !IRON_SPELLS_RELICS.contains(relicHolder))
                        && (werewolves || !WEREWOLVES_RELICS.contains(relicHolder));

                // Clearing sets an empty LootData built fresh, and keeping restores the saved
                // original, so repeated calls flip a relic both ways without losing its data.
                relic.getRelicData().setLoot(keepLoot
                        ? ORIGINAL_LOOT.get(relicHolder.getId())
                        : LootData.builder().build());

                if (!keepLoot) {
                    cleared++;
                }
            } catch (Exception e) {
                MARRelicsMod.LOGGER.error("Failed to apply loot rules for relic: " + relicHolder.getId(), e);
            }
        }

        MARRelicsMod.LOGGER.info(
                "Relic loot rules applied: {} of {} relics will not generate in chests (loot enabled: {}, Blood Magic: {}, Iron's Spells: {}, Werewolves: {})",
                cleared, tracked, lootEnabled, bloodMagic, ironSpells, werewolves);
    }
}
