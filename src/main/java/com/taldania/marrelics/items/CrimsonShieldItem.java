/*
 * Defines a relic with a passive damage-block ability and an unlockable instant guard, and exposes
 * static getters that read the levelled stats from an ItemStack. castActiveAbility turns the
 * guard's duration and cooldown stats into ticks. It then records the running guard as three
 * entries in the caster's persistent data. The getters return fixed fallbacks when the stack holds
 * another item, and getTotalBlockAmount combines two of them with the player's m_21233_ value.
 */
package com.taldania.marrelics.items;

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

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class CrimsonShieldItem extends RelicItem {

    public CrimsonShieldItem() {
    }

    @Override
    public RelicData constructDefaultRelicData() {
        // The stat ids declared here are the same strings the static getters pass to
        // getAbilityValue, so renaming one side alone breaks the lookup. Each stat has an initial
        // range and an ADD modifier; cooldown's step is negative (-2.5), so it shrinks as the
        // guard is upgraded.
        return RelicData.builder()
                .abilities(AbilitiesData.builder()
                        .ability(AbilityData.builder("damage_block")
                                .icon((player, stack, ability) -> ability)
                                .maxLevel(15)
                                .stat(StatData.builder("block_chance")
                                        .initialValue(15.0D, 25.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 3.0D)
                                        .formatValue(value -> MathUtils.round(value, 1))
                                        .build())
                                .stat(StatData.builder("block_amount")
                                        .initialValue(2.0D, 4.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 2.0D)
                                        .formatValue(value -> MathUtils.round(value, 1))
                                        .build())
                                .build())
                        .ability(AbilityData.builder("active_guard")
                                .requiredLevel(5)
                                .maxLevel(10)
                                .active(CastData.builder()
                                        .type(CastType.INSTANTANEOUS)
                                        .build())
                                .icon((player, stack, ability) -> ability)
                                .stat(StatData.builder("cooldown")
                                        .initialValue(90.0D, 75.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, -2.5D)
                                        .formatValue(value -> MathUtils.round(value, 0))
                                        .build())
                                .stat(StatData.builder("duration")
                                        .initialValue(3.0D, 5.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.5D)
                                        .formatValue(value -> MathUtils.round(value, 1))
                                        .build())
                                .stat(StatData.builder("hp_percent_block")
                                        .initialValue(2.0D, 4.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 8.5D)
                                        .formatValue(value -> MathUtils.round(value, 1))
                                        .build())
                                .build())
                        .build())
                .leveling(new LevelingData(100, 20, 200))
                .loot(LootData.builder()
                        .entry(LootCollections.NETHER)
                        .build())
                .build();
    }

    @Override
    public void castActiveAbility(ItemStack stack, Player player, String ability, CastType type, CastStage stage) {
        // This check runs before the ability filter, so while m_21023_ reports SHADOW_VOID nothing
        // is cast and no cooldown is spent.
        if (player.m_21023_(ModEffects.SHADOW_VOID.get())) {
            return;
        }
        
        if (!ability.equals("active_guard")) {
            return;
        }


        // Only the END stage proceeds, so the guard is applied once per cast whatever other stages
        // are passed in.
        if (stage != CastStage.END) {
            return;
        }

        // When m_5776_ on the player's level is true the method stops here, so the writes and
        // cooldown below only happen when it is false.
        if (player.m_9236_().m_5776_()) {
            return;
        }

        // Stats are multiplied by 20 and truncated toward zero: a duration of 3.74 gives 74.8,
        // stored as 74 ticks; a cooldown of 87.5 gives 1750.
        int durationTicks = (int) (getDuration(stack) * 20);
        int cooldownTicks = (int) (getCooldown(stack) * 20);


        // A new cast overwrites all three entries, so the end time restarts from the current
        // m_46467_ value instead of extending the old one. The owner is the caster's m_20148_ as a
        // string.
        player.getPersistentData().m_128379_("crimson_shield_active", true);
        player.getPersistentData().m_128356_("crimson_shield_end_time", player.m_9236_().m_46467_() + durationTicks);
        player.getPersistentData().m_128359_("crimson_shield_owner", player.m_20148_().toString());
        
        // The cooldown is added only after every guard above passed, so a rejected cast costs
        // nothing.
        addAbilityCooldown(stack, ability, cooldownTicks);
        player.m_5661_(Component.m_237115_("message.marrelics.crimson_shield.guard_activated"), true);
    }

    /**
     * Each static getter reads one stat when the stack's item is a CrimsonShieldItem and otherwise
     * returns a fixed fallback, here 20, the midpoint of the 15 to 25 initial range.
     */
    public static double getBlockChance(ItemStack stack) {
        if (stack.m_41720_() instanceof CrimsonShieldItem shield) {
            return shield.getAbilityValue(stack, "damage_block", "block_chance");
        }
        return 20.0;
    }

    public static double getBlockAmount(ItemStack stack) {
        if (stack.m_41720_() instanceof CrimsonShieldItem shield) {
            return shield.getAbilityValue(stack, "damage_block", "block_amount");
        }
        return 3.0;
    }

    /**
     * True whenever the cooldown stat is positive, not whether a guard is currently running. Any
     * exception from the lookup, and any other item, yields false.
     */
    public static boolean hasActiveGuard(ItemStack stack) {
        if (stack.m_41720_() instanceof CrimsonShieldItem shield) {
            try {
                return shield.getAbilityValue(stack, "active_guard", "cooldown") > 0;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    public static double getCooldown(ItemStack stack) {
        if (stack.m_41720_() instanceof CrimsonShieldItem shield) {
            return shield.getAbilityValue(stack, "active_guard", "cooldown");
        }
        return 60.0;
    }

    public static double getDuration(ItemStack stack) {
        if (stack.m_41720_() instanceof CrimsonShieldItem shield) {
            return shield.getAbilityValue(stack, "active_guard", "duration");
        }
        return 4.0;
    }

    public static double getHpPercentBlock(ItemStack stack) {
        if (stack.m_41720_() instanceof CrimsonShieldItem shield) {
            return shield.getAbilityValue(stack, "active_guard", "hp_percent_block");
        }
        return 3.0;
    }

    /**
     * Adds a health-scaled bonus to the flat block amount. With block_amount 4, hp_percent_block 2
     * and an m_21233_ of 20, the bonus is 20 * 2 / 100 = 0.4, for a total of 4.4. On another item
     * both fallbacks apply, giving 3 + value * 3 / 100.
     */
    public static double getTotalBlockAmount(ItemStack stack, Player player) {
        double baseBlock = getBlockAmount(stack);
        double hpPercent = getHpPercentBlock(stack);
        double maxHealth = player.m_21233_();
        double hpBonus = (maxHealth * hpPercent) / 100.0;
        return baseBlock + hpBonus;
    }
}
