/*
 * Declares the heart relic's three passive abilities, and three static getters that turn their
 * stats into a flat health bonus, a per-second regeneration fraction and a heal multiplier. There
 * is no cast, so nothing here runs on its own. Each getter returns a neutral value, 0 or 1, for a
 * stack of another item, so callers can pass any stack.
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

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * Curio relic with passive abilities only: extra max health, regeneration of a share of max health,
 * and, from level 5, stronger healing the lower the wearer's health. HeartOfMonsterEventHandler
 * applies them.
 */
public class HeartOfMonsterItem extends RelicItem implements ICurioItem {

    /**
     * These ids key the ability definitions and every stat lookup below.
     */
    public static final String ABILITY_MONSTROUS_VITALITY = "monstrous_vitality";
    public static final String ABILITY_REGENERATION = "regeneration";
    public static final String ABILITY_HUNGRY_FLESH = "hungry_flesh";

    public HeartOfMonsterItem() {
    }

    @Override
    public RelicData constructDefaultRelicData() {
        // Every stat rises with each upgrade: health by 1, regeneration by 0.1 percent and the
        // healing bonus by 3 percent. Hungry Flesh stays locked until relic level 5.
        return RelicData.builder()
                .abilities(AbilitiesData.builder()
                        .ability(AbilityData.builder(ABILITY_MONSTROUS_VITALITY)
                                .maxLevel(10)
                                .icon((player, stack, ability) -> ability)
                                .stat(StatData.builder("health_bonus")
                                        .initialValue(4.0D, 6.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 1.0D)
                                        .formatValue(value -> MathUtils.round(value, 1))
                                        .build())
                                .build())
                        .ability(AbilityData.builder(ABILITY_REGENERATION)
                                .maxLevel(10)
                                .icon((player, stack, ability) -> ability)
                                .stat(StatData.builder("regeneration")
                                        .initialValue(0.5D, 1.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.1D)
                                        .formatValue(value -> MathUtils.round(value, 2))
                                        .build())
                                .build())
                        .ability(AbilityData.builder(ABILITY_HUNGRY_FLESH)
                                .requiredLevel(5)
                                .maxLevel(10)
                                .icon((player, stack, ability) -> ability)
                                .stat(StatData.builder("healing_bonus")
                                        .initialValue(10.0D, 20.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 3.0D)
                                        .formatValue(value -> MathUtils.round(value, 0))
                                        .build())
                                .build())
                        .build())
                .leveling(new LevelingData(100, 15, 100))
                .loot(LootData.builder()
                        .entry(LootCollections.NETHER)
                        .build())
                .build();
    }

    /** Flat max health added by the permanent modifier. */
    public static double getHealthBonus(ItemStack stack) {
        if (stack.m_41720_() instanceof HeartOfMonsterItem item) {
            // Floored at 0 and otherwise used as is, so a stat of 5.0 adds 5 max health.
            return Math.max(0.0D, item.getAbilityValue(stack, ABILITY_MONSTROUS_VITALITY, "health_bonus"));
        }
        return 0.0D;
    }

    /** Fraction of max health restored per second; 1 percent gives 0.01. */
    public static double getRegenerationPercent(ItemStack stack) {
        if (stack.m_41720_() instanceof HeartOfMonsterItem item) {
            // Percent to fraction: 0.6 gives 0.006, so a wearer with 40 max health regains 0.24
            // per second.
            return Math.max(0.0D, item.getAbilityValue(stack, ABILITY_REGENERATION, "regeneration") / 100.0D);
        }
        return 0.0D;
    }

    /**
     * Multiplier for every heal: 1 plus the healing bonus scaled by the missing health, so at full
     * health it is 1 and near death it reaches 1 + bonus. healthPercent runs from 0 to 100; while
     * the ability is locked the multiplier is 1.
     */
    public static double getTotalHealingMultiplier(ItemStack stack, double healthPercent) {
        if (!(stack.m_41720_() instanceof HeartOfMonsterItem item)) return 1.0D;
        // Checked before the stat is read, so a locked ability adds no bonus at all.
        if (!item.canUseAbility(stack, ABILITY_HUNGRY_FLESH)) return 1.0D;
        double bonus = Math.max(0.0D, item.getAbilityValue(stack, ABILITY_HUNGRY_FLESH, "healing_bonus") / 100.0D);
        // healthPercent is clamped to 0..100 first, so missing runs from 0 to 1; an input of 130
        // counts as full health.
        double missing = 1.0D - Math.max(0.0D, Math.min(100.0D, healthPercent)) / 100.0D;
        // With a 20 percent bonus at 25 percent health, 0.2 times 0.75 gives a multiplier of 1.15;
        // at 0 health it is 1.2.
        return 1.0D + bonus * missing;
    }

    /**
     * Always true, so using the heart may equip it into a curio slot with no further condition.
     */
    @Override
    public boolean canEquipFromUse(SlotContext slotContext, ItemStack stack) {
        return true;
    }
}
