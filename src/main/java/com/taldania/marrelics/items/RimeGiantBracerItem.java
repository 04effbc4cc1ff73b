/*
 * Defines a relic whose two abilities store percentage stats: slow from primordial_cold, and
 * healing_reduction from rimed_wounds, which is gated at RIMED_WOUNDS_LEVEL. Both static getters
 * turn the stored percentage into a fraction between 0 and a cap, MAX_SLOW or
 * MAX_HEALING_REDUCTION. They return 0.0 for other items or while canUseAbility refuses the
 * ability.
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
import it.hurts.sskirillss.relics.items.relics.base.data.loot.misc.LootCollections;
import it.hurts.sskirillss.relics.utils.MathUtils;

import net.minecraft.world.item.ItemStack;

public class RimeGiantBracerItem extends RelicItem {

    public static final String ABILITY_PRIMORDIAL_COLD = "primordial_cold";
    public static final String ABILITY_RIMED_WOUNDS = "rimed_wounds";
    /**
     * Used as the requiredLevel for rimed_wounds, which is why getHealingReduction checks
     * canUseAbility before reading the stat.
     */
    public static final int RIMED_WOUNDS_LEVEL = 5;
    /**
     * These caps limit the fractions the getters return, not the stored percentages. For example,
     * a stored slow above 60 comes back as 0.60.
     */
    public static final double MAX_SLOW = 0.60;
    public static final double MAX_HEALING_REDUCTION = 0.90;

    @Override
    public RelicData constructDefaultRelicData() {
        // Loot combines the LootCollections.COLD set with one explicit chest-table pattern paired
        // with 0.03F.
        return RelicData.builder()
                .abilities(AbilitiesData.builder()
                        .ability(AbilityData.builder(ABILITY_PRIMORDIAL_COLD)
                                .maxLevel(10)
                                .icon((player, stack, ability) -> ability)
                                .stat(StatData.builder("slow")
                                        .initialValue(12d, 15d)
                                        .upgradeModifier(UpgradeOperation.ADD, 1.5d)
                                        .formatValue(value -> MathUtils.round(value, 1))
                                        .build())
                                .build())
                        .ability(AbilityData.builder(ABILITY_RIMED_WOUNDS)
                                .requiredLevel(RIMED_WOUNDS_LEVEL)
                                .maxLevel(10)
                                .icon((player, stack, ability) -> ability)
                                .stat(StatData.builder("healing_reduction")
                                        .initialValue(8d, 10d)
                                        .upgradeModifier(UpgradeOperation.ADD, 1d)
                                        .formatValue(value -> MathUtils.round(value, 1))
                                        .build())
                                .build())
                        .build())
                .leveling(new LevelingData(100, 20, 100))
                .loot(LootData.builder()
                        .entry(LootCollections.COLD)
                        .entry("iceandfire:chest/ice_dragon_(female_cave|male_cave|roost)", 0.03F)
                        .build())
                .build();
    }

    /**
     * Worked case: a stored slow of 15 gives 0.15, while a stored 75 gives 0.75, which Math.min
     * cuts to 0.60. A negative value would be raised to 0 by Math.max.
     */
    public static double getSlow(ItemStack stack) {
        if (stack.m_41720_() instanceof RimeGiantBracerItem item) {
            if (!item.canUseAbility(stack, ABILITY_PRIMORDIAL_COLD)) {
                return 0.0;
            }
            // Stat is stored as a percentage; convert to a fraction and clamp
            double value = item.getAbilityValue(stack, ABILITY_PRIMORDIAL_COLD, "slow") / 100.0;
            return Math.max(0d, Math.min(value, MAX_SLOW));
        }
        return 0.0;
    }

    /**
     * Same conversion and clamp as getSlow with its own cap: a stored 10 returns 0.10, and
     * anything above 90 returns 0.90. Returns 0.0 until rimed_wounds is usable.
     */
    public static double getHealingReduction(ItemStack stack) {
        if (stack.m_41720_() instanceof RimeGiantBracerItem item) {
            if (!item.canUseAbility(stack, ABILITY_RIMED_WOUNDS)) {
                return 0.0;
            }
            double value = item.getAbilityValue(stack, ABILITY_RIMED_WOUNDS, "healing_reduction") / 100.0;
            return Math.max(0d, Math.min(value, MAX_HEALING_REDUCTION));
        }
        return 0.0;
    }
}
