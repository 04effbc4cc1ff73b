/*
 * Defines a relic with two stat-only abilities, facets_of_wrath and solitary_verdict, plus its
 * leveling and loot settings. Both static getters read their stat from a stack and round it to a
 * whole number. Neither checks canUseAbility, and neither ability sets a requiredLevel.
 * REFLECT_RADIUS and ISOLATION_RADIUS are fixed public distances that this class does not read
 * itself.
 */
package com.taldania.marrelics.items;

import it.hurts.sskirillss.relics.items.relics.base.RelicItem;
import it.hurts.sskirillss.relics.items.relics.base.data.RelicData;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.AbilitiesData;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.AbilityData;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.LevelingData;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.StatData;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.misc.UpgradeOperation;
import it.hurts.sskirillss.relics.items.relics.base.data.loot.LootData;
import it.hurts.sskirillss.relics.utils.MathUtils;

import net.minecraft.world.item.ItemStack;

public class PrismOfRetributionItem extends RelicItem {

    public static final String ABILITY_FACETS_OF_WRATH = "facets_of_wrath";
    public static final String ABILITY_SOLITARY_VERDICT = "solitary_verdict";
    public static final double REFLECT_RADIUS = 8.0;
    public static final double ISOLATION_RADIUS = 4.0;

    @Override
    public RelicData constructDefaultRelicData() {
        // absorb_percent and bonus_damage are the exact stat names the getters look up. The loot
        // section adds two vanilla chest-table patterns, each paired with 0.025F.
        return RelicData.builder()
                .abilities(AbilitiesData.builder()
                        .ability(AbilityData.builder(ABILITY_FACETS_OF_WRATH)
                                .maxLevel(10)
                                .icon((player, stack, ability) -> ability)
                                .stat(StatData.builder("absorb_percent")
                                        .initialValue(2d, 7d)
                                        .upgradeModifier(UpgradeOperation.ADD, 2d)
                                        .formatValue(value -> MathUtils.round(value, 0))
                                        .build())
                                .build())
                        .ability(AbilityData.builder(ABILITY_SOLITARY_VERDICT)
                                .maxLevel(10)
                                .icon((player, stack, ability) -> ability)
                                .stat(StatData.builder("bonus_damage")
                                        .initialValue(1d, 3d)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.444d)
                                        .formatValue(value -> MathUtils.round(value, 0))
                                        .build())
                                .build())
                        .build())
                .leveling(new LevelingData(100, 15, 200))
                .loot(LootData.builder()
                        .entry("minecraft:chests/underwater_ruin_(small|big)", 0.025F)
                        .entry("minecraft:chests/ancient_city(_ice_box)?", 0.025F)
                        .build())
                .build();
    }

    /**
     * Math.round returns a long that widens to double, so the result is always whole: 6.6 becomes
     * 7.0 and 6.5 also becomes 7.0. A stack of another item yields 2.0.
     */
    public static double getAbsorbPercent(ItemStack stack) {
        if (stack.m_41720_() instanceof PrismOfRetributionItem item) {
            return Math.round(item.getAbilityValue(stack, ABILITY_FACETS_OF_WRATH, "absorb_percent"));
        }
        return 2.0;
    }

    /**
     * bonus_damage moves in 0.444 ADD steps but is rounded here, so 3.444 reads as 3.0 and 3.888
     * as 4.0. Other items yield 1.0.
     */
    public static double getBonusDamage(ItemStack stack) {
        if (stack.m_41720_() instanceof PrismOfRetributionItem item) {
            return Math.round(item.getAbilityValue(stack, ABILITY_SOLITARY_VERDICT, "bonus_damage"));
        }
        return 1.0;
    }
}
