/*
 * Defines an equippable relic with four abilities: sever, swap, creep and haunt. It declares their
 * stats, leveling and loot source in one RelicData. Active casts are routed to static methods on
 * DeadLightLanternEventHandler. The ability key constants tie these parts together: the same
 * strings name abilities in the builder, select the handler in castActiveAbility, and look up stat
 * values in the static getters. Those getters let any code holding only an ItemStack read a
 * current stat, and they return a fixed constant when the stack holds some other item. Equipping
 * is restricted by a single curio slot identifier.
 */
package com.taldania.marrelics.items;

import com.taldania.marrelics.event.DeadLightLanternEventHandler;
import com.taldania.marrelics.registry.ModEffects;

import it.hurts.sskirillss.relics.items.relics.base.RelicItem;
import it.hurts.sskirillss.relics.items.relics.base.data.RelicData;
import it.hurts.sskirillss.relics.items.relics.base.data.cast.CastData;
import it.hurts.sskirillss.relics.items.relics.base.data.cast.misc.CastStage;
import it.hurts.sskirillss.relics.items.relics.base.data.cast.misc.CastType;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.AbilitiesData;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.AbilityData;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.LevelingData;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.StatData;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.misc.UpgradeOperation;
import it.hurts.sskirillss.relics.items.relics.base.data.loot.LootData;
import it.hurts.sskirillss.relics.items.relics.base.data.loot.misc.LootCollections;
import it.hurts.sskirillss.relics.utils.MathUtils;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * Relic item that also serves as a curio; it keeps no instance fields, so all per-stack state
 * lives in the stack and is read back through getAbilityValue.
 */
public class DeadLightLanternItem extends RelicItem implements ICurioItem {

    /**
     * Each key must match exactly across the builder, the dispatch in castActiveAbility and the
     * getters; a mismatch in dispatch simply falls through without casting anything.
     */
    public static final String ABILITY_SEVER = "sever";
    public static final String ABILITY_SWAP = "swap";
    public static final String ABILITY_CREEP = "creep";
    public static final String ABILITY_HAUNT = "haunt";

    public static final double SEVER_RANGE = 12.0;
    /**
     * Used as haunt's requiredLevel, while creep's requiredLevel repeats the number 10 as a
     * literal, so changing this constant moves only haunt's unlock.
     */
    public static final int HAUNT_LEVEL = 10; // level that unlocks Haunt

    // default relic data

    @Override
    public RelicData constructDefaultRelicData() {
        // Each stat gets two initial values and an ADD step per upgrade, with a negative step for
        // cooldowns. For example, steal_percent at 0.40 after three steps of 0.017 becomes 0.451,
        // which formatValue shows as 45 because it multiplies by 100 and rounds to 0 places.
        // Sever's cooldown starts from 90 and 76, and ten steps of -1.8 take 90 down to 72. Creep
        // has no active CastData, so it never reaches the dispatch below. Swap unlocks at level 5,
        // while creep and haunt both need level 10.
        return RelicData.builder()
                .abilities(AbilitiesData.builder()

                        // sever

                        .ability(AbilityData.builder(ABILITY_SEVER)
                                .maxLevel(10)
                                .active(CastData.builder().type(CastType.INSTANTANEOUS).build())
                                .icon((player, stack, ability) -> ability)
                                .stat(StatData.builder("steal_percent")
                                        .initialValue(0.35D, 0.45D)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.017D)
                                        .formatValue(v -> MathUtils.round(v * 100, 0)).build())

                                .stat(StatData.builder("weaken_percent")
                                        .initialValue(0.15D, 0.20D)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.011D)
                                        .formatValue(v -> MathUtils.round(v * 100, 0)).build())

                                .stat(StatData.builder("shadowless_duration")
                                        .initialValue(6.0D, 8.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.22D)
                                        .formatValue(v -> MathUtils.round(v, 1)).build())

                                .stat(StatData.builder("lifespan")
                                        .initialValue(20.0D, 25.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.55D)
                                        .formatValue(v -> MathUtils.round(v, 1)).build())

                                .stat(StatData.builder("cooldown")
                                        .initialValue(90.0D, 76.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, -1.8D)
                                        .formatValue(v -> MathUtils.round(v, 0)).build())
                                .build())

                        // swap

                        .ability(AbilityData.builder(ABILITY_SWAP)
                                .requiredLevel(5)
                                .maxLevel(10)
                                .active(CastData.builder().type(CastType.INSTANTANEOUS).build())
                                .icon((player, stack, ability) -> ability)
                                .stat(StatData.builder("cooldown")
                                        .initialValue(12.0D, 9.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, -0.33D)
                                        .formatValue(v -> MathUtils.round(v, 1)).build())

                                .stat(StatData.builder("grace")
                                        .initialValue(0.5D, 1.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.055D)
                                        .formatValue(v -> MathUtils.round(v, 1)).build())
                                .build())

                        // creep

                        .ability(AbilityData.builder(ABILITY_CREEP)
                                .requiredLevel(10)
                                .maxLevel(10)
                                .icon((player, stack, ability) -> ability)
                                .stat(StatData.builder("chain_limit")
                                        .initialValue(1.0D, 2.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.22D)
                                        .formatValue(v -> MathUtils.round(v, 0)).build())

                                .stat(StatData.builder("leap_range")
                                        .initialValue(6.0D, 8.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.44D)
                                        .formatValue(v -> MathUtils.round(v, 1)).build())

                                .stat(StatData.builder("inherit_bonus")
                                        .initialValue(0.0D, 0.03D)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.008D)
                                        .formatValue(v -> MathUtils.round(v * 100, 0)).build())
                                .build())

                        // haunt

                        .ability(AbilityData.builder(ABILITY_HAUNT)
                                .requiredLevel(HAUNT_LEVEL)
                                .maxLevel(10)
                                .active(CastData.builder().type(CastType.INSTANTANEOUS).build())
                                .icon((player, stack, ability) -> ability)

                                .stat(StatData.builder("clones")
                                        .initialValue(3.0D, 3.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.2D)
                                        .formatValue(v -> MathUtils.round(v, 0)).build())

                                .stat(StatData.builder("radius")
                                        .initialValue(40.0D, 44.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.6D)
                                        .formatValue(v -> MathUtils.round(v, 0)).build())

                                .stat(StatData.builder("stat_percent")
                                        .initialValue(0.28D, 0.34D)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.014D)
                                        .formatValue(v -> MathUtils.round(v * 100, 0)).build())

                                .stat(StatData.builder("lifespan")
                                        .initialValue(12.0D, 15.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.6D)
                                        .formatValue(v -> MathUtils.round(v, 0)).build())

                                .stat(StatData.builder("cooldown")
                                        .initialValue(150.0D, 130.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, -4D)
                                        .formatValue(v -> MathUtils.round(v, 0)).build())
                                .build())

                        .build())
                .leveling(new LevelingData(100, 30, 100))
                .loot(LootData.builder()
                        .entry(LootCollections.SCULK)
                        .build())
                .build();
    }

    // cast dispatch

    @Override
    public void castActiveAbility(ItemStack stack, Player player, String ability, CastType type, CastStage stage) {
        // The SHADOW_VOID check via m_21023_ comes before the stage test, so while the effect is
        // present every stage of every ability is ignored.
        if (player.m_21023_(ModEffects.SHADOW_VOID.get())) return;
        // All three active abilities are INSTANTANEOUS, and work happens only on the END stage, so
        // other stages delivered for the same cast do nothing.
        if (stage != CastStage.END) return;
        // The constant goes first in each equals call, so a null or unknown ability name matches
        // no branch and returns quietly instead of throwing.
        if (ABILITY_SEVER.equals(ability)) {
            // Handlers get the stack and player and read their numbers back through the static
            // getters below.
            DeadLightLanternEventHandler.castSever(stack, player);
        } else if (ABILITY_SWAP.equals(ability)) {
            DeadLightLanternEventHandler.castSwap(stack, player);
        } else if (ABILITY_HAUNT.equals(ability)) {
            DeadLightLanternEventHandler.castHaunt(stack, player);
        }
    }

    // static value helpers

    public static int getHauntClones(ItemStack stack) {
        // The clones stat is a double growing by 0.2 per step and is rounded half-up before the
        // int cast. For example, 3.6 becomes 4 and 3.4 stays 3, matching the rounding in its
        // formatValue.
        if (stack.m_41720_() instanceof DeadLightLanternItem item)
            return (int) Math.round(item.getAbilityValue(stack, ABILITY_HAUNT, "clones"));
        // This and the other fallbacks are fixed literals used only when the stack's item is not a
        // DeadLightLanternItem; they do not follow leveling.
        return 3;
    }

    /**
     * Returns the raw radius with no rounding, starting at 40 or 44 and rising by 0.6 per step;
     * the fallback of 40 equals the lower starting value.
     */
    public static double getHauntRadius(ItemStack stack) {
        if (stack.m_41720_() instanceof DeadLightLanternItem item)
            return item.getAbilityValue(stack, ABILITY_HAUNT, "radius");
        return 40.0D;
    }

    /**
     * Returns a fraction, not a percent. A stored 0.31 returns 0.31, while the tooltip shows 31.
     */
    public static double getHauntStatPercent(ItemStack stack) {
        if (stack.m_41720_() instanceof DeadLightLanternItem item)
            return item.getAbilityValue(stack, ABILITY_HAUNT, "stat_percent");
        return 0.28D;
    }

    /**
     * Haunt's lifespan grows by 0.6 per step; this getter does not round it, although the display
     * rounds to whole numbers.
     */
    public static double getHauntLifespan(ItemStack stack) {
        if (stack.m_41720_() instanceof DeadLightLanternItem item)
            return item.getAbilityValue(stack, ABILITY_HAUNT, "lifespan");
        return 12.0D;
    }

    /**
     * Starts from 150 and 130 and falls by 4 per step, so ten steps from 150 reach 110.
     */
    public static double getHauntCooldown(ItemStack stack) {
        if (stack.m_41720_() instanceof DeadLightLanternItem item)
            return item.getAbilityValue(stack, ABILITY_HAUNT, "cooldown");
        return 150.0D;
    }

    /**
     * The result is a fraction, e.g. 0.40, and the fallback is also 0.40, sitting between the 0.35
     * and 0.45 starting values.
     */
    public static double getStealPercent(ItemStack stack) {
        if (stack.m_41720_() instanceof DeadLightLanternItem item)
            return item.getAbilityValue(stack, ABILITY_SEVER, "steal_percent");
        return 0.40D;
    }

    /**
     * Returns a fraction between roughly 0.15 and 0.31 after ten steps of 0.011 from the upper
     * value; callers must scale it themselves.
     */
    public static double getWeakenPercent(ItemStack stack) {
        if (stack.m_41720_() instanceof DeadLightLanternItem item)
            return item.getAbilityValue(stack, ABILITY_SEVER, "weaken_percent");
        return 0.20D;
    }

    /**
     * Starts at 6 or 8 and rises by 0.22 per step; the fallback of 7 lies between those starting
     * values.
     */
    public static double getShadowlessDuration(ItemStack stack) {
        if (stack.m_41720_() instanceof DeadLightLanternItem item)
            return item.getAbilityValue(stack, ABILITY_SEVER, "shadowless_duration");
        return 7.0D;
    }

    /**
     * Sever's lifespan, distinct from haunt's lifespan stat of the same name; both are keyed under
     * their own ability.
     */
    public static double getLifespan(ItemStack stack) {
        if (stack.m_41720_() instanceof DeadLightLanternItem item)
            return item.getAbilityValue(stack, ABILITY_SEVER, "lifespan");
        return 22.0D;
    }

    /**
     * The 40 returned for a foreign item is below both sever starting values of 90 and 76.
     */
    public static double getSeverCooldown(ItemStack stack) {
        if (stack.m_41720_() instanceof DeadLightLanternItem item)
            return item.getAbilityValue(stack, ABILITY_SEVER, "cooldown");
        return 40.0D;
    }

    /**
     * Falls by 0.33 per step, so ten steps from 12 reach 8.7.
     */
    public static double getSwapCooldown(ItemStack stack) {
        if (stack.m_41720_() instanceof DeadLightLanternItem item)
            return item.getAbilityValue(stack, ABILITY_SWAP, "cooldown");
        return 10.0D;
    }

    /**
     * Grace rises from 0.5 or 1.0 by 0.055 per step; the fallback of 0.7 lies between them.
     */
    public static double getGrace(ItemStack stack) {
        if (stack.m_41720_() instanceof DeadLightLanternItem item)
            return item.getAbilityValue(stack, ABILITY_SWAP, "grace");
        return 0.7D;
    }

    /**
     * Returned unrounded as a double. A value of 1.66 reaches callers as 1.66, even though the
     * tooltip rounds it to 2, so any integer use must round or truncate itself.
     */
    public static double getChainLimit(ItemStack stack) {
        if (stack.m_41720_() instanceof DeadLightLanternItem item)
            return item.getAbilityValue(stack, ABILITY_CREEP, "chain_limit");
        return 1.0D;
    }

    /**
     * Leap range grows by 0.44 per step, e.g. 6.0 after five steps becomes 8.2.
     */
    public static double getLeapRange(ItemStack stack) {
        if (stack.m_41720_() instanceof DeadLightLanternItem item)
            return item.getAbilityValue(stack, ABILITY_CREEP, "leap_range");
        return 7.0D;
    }

    /**
     * Starts at 0 or 0.03 and adds 0.008 per step. At 0, the tooltip reads 0 until a step is
     * applied.
     */
    public static double getInheritBonus(ItemStack stack) {
        if (stack.m_41720_() instanceof DeadLightLanternItem item)
            return item.getAbilityValue(stack, ABILITY_CREEP, "inherit_bonus");
        return 0.015D;
    }

    // curios

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        // An exact, case-sensitive match on the slot identifier; any other slot name rejects the
        // item.
        return slotContext.identifier().equals("belt");
    }

    @Override
    public boolean canEquipFromUse(SlotContext slotContext, ItemStack stack) {
        // Returns true unconditionally; the slot restriction lives only in canEquip.
        return true;
    }
}
