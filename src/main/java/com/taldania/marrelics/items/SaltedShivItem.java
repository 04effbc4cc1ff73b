package com.taldania.marrelics.items;

import it.hurts.sskirillss.relics.items.relics.base.RelicItem;
import it.hurts.sskirillss.relics.items.relics.base.data.RelicData;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.AbilitiesData;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.LevelingData;
import it.hurts.sskirillss.relics.items.relics.base.data.loot.LootData;

/**
 * The Salted Shiv: a registered relic with its relic data and configuration file, and no ability
 * yet. It rolls no chest loot, so it is only obtained through commands or the creative tab.
 */
public class SaltedShivItem extends RelicItem {

    public SaltedShivItem() {
    }

    @Override
    public RelicData constructDefaultRelicData() {
        // No abilities and no loot entries, so no chest table ever rolls it; only the leveling
        // numbers are set.
        return RelicData.builder()
                .abilities(AbilitiesData.builder()
                        .build())
                .leveling(new LevelingData(100, 10, 100))
                .loot(LootData.builder()
                        .build())
                .build();
    }
}
