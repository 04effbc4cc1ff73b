/*
 * Declares the crown's two cast abilities with their stat ranges, and the static getters that
 * DemonicCrownEventHandler reads. castActiveAbility only routes. Each cast runs in the handler,
 * which reports whether it succeeded, and the ability's cooldown is applied here only on success.
 * Doom's mana is paid through checkAndSpendMana, which calls IronSpellsCompat only when Iron's
 * Spellbooks is loaded. Every getter shares value(), which falls back to fixed defaults for a
 * stack of another item or a non-finite stat; the result is then clamped.
 */
package com.taldania.marrelics.items;

import com.taldania.marrelics.compat.IronSpellsCompat;
import com.taldania.marrelics.event.DemonicCrownEventHandler;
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

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * Curio crown with two casts: Doom, which sentences the creature in sight (or, through
 * {@code /doom self}, the wearer) to a pulse of damage every second, and, from level 5, Scorched
 * Earth, a burning field around the wearer. With Iron's Spellbooks Doom costs mana.
 * DemonicCrownEventHandler runs both.
 */
public class DemonicCrownItem extends RelicItem implements ICurioItem {

    /**
     * These ids key the ability definitions, every stat lookup and both cooldowns.
     */
    public static final String ABILITY_DOOM = "doom";
    public static final String ABILITY_SCORCHED_EARTH = "scorched_earth";

    public DemonicCrownItem() {
    }

    @Override
    public RelicData constructDefaultRelicData() {
        // Doom's duration step is 0, so upgrades never lengthen it beyond its starting 8 to 10
        // second range, while its mana cost and cooldown drop by 2 and 3 per upgrade. Scorched
        // Earth unlocks at relic level 5, and each of its stats improves with every upgrade.
        return RelicData.builder()
                .abilities(AbilitiesData.builder()
                        .ability(AbilityData.builder(ABILITY_DOOM)
                                .maxLevel(10)
                                .active(CastData.builder()
                                        .type(CastType.INSTANTANEOUS)
                                        .build())
                                .icon((player, stack, ability) -> ability)
                                .stat(StatData.builder("percent_damage")
                                        .initialValue(4.0D, 6.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.5D)
                                        .formatValue(value -> MathUtils.round(value, 1))
                                        .build())
                                .stat(StatData.builder("flat_damage")
                                        .initialValue(1.0D, 2.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.3D)
                                        .formatValue(value -> MathUtils.round(value, 1))
                                        .build())
                                .stat(StatData.builder("duration")
                                        .initialValue(8.0D, 10.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.0D)
                                        .formatValue(value -> MathUtils.round(value, 0))
                                        .build())
                                .stat(StatData.builder("mana_cost")
                                        .initialValue(50.0D, 40.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, -2.0D)
                                        .formatValue(value -> MathUtils.round(value, 0))
                                        .build())
                                .stat(StatData.builder("cooldown")
                                        .initialValue(90.0D, 75.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, -3.0D)
                                        .formatValue(value -> MathUtils.round(value, 0))
                                        .build())
                                .build())
                        .ability(AbilityData.builder(ABILITY_SCORCHED_EARTH)
                                .requiredLevel(5)
                                .maxLevel(10)
                                .active(CastData.builder()
                                        .type(CastType.INSTANTANEOUS)
                                        .build())
                                .icon((player, stack, ability) -> ability)
                                .stat(StatData.builder("radius")
                                        .initialValue(4.0D, 5.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.3D)
                                        .formatValue(value -> MathUtils.round(value, 1))
                                        .build())
                                .stat(StatData.builder("damage")
                                        .initialValue(1.5D, 2.5D)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.3D)
                                        .formatValue(value -> MathUtils.round(value, 1))
                                        .build())
                                .stat(StatData.builder("duration")
                                        .initialValue(6.0D, 8.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.4D)
                                        .formatValue(value -> MathUtils.round(value, 1))
                                        .build())
                                .stat(StatData.builder("cooldown")
                                        .initialValue(60.0D, 45.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, -2.0D)
                                        .formatValue(value -> MathUtils.round(value, 0))
                                        .build())
                                .build())
                        .build())
                .leveling(new LevelingData(100, 15, 100))
                .loot(LootData.builder()
                        .entry(LootCollections.NETHER)
                        .entry(LootCollections.BASTION)
                        .build())
                .build();
    }

    /**
     * Acts once per cast, at CastStage.END. Shadow Void blocks both abilities before any other
     * check, and only a ServerPlayer goes on; any other player object returns with nothing spent.
     */
    @Override
    public void castActiveAbility(ItemStack stack, Player player, String ability, CastType type, CastStage stage) {
        if (player.m_21023_(ModEffects.SHADOW_VOID.get())) return;
        if (stage != CastStage.END) return;
        if (!(player instanceof ServerPlayer caster)) return;

        if (ABILITY_DOOM.equals(ability)) {
            // The cooldown is spent only when a target was really doomed.
            if (DemonicCrownEventHandler.castDoom(caster, stack)) {
                // The stat is read in seconds and multiplied by 20, and the int cast truncates, so
                // 87 seconds gives 1740 ticks. A failed cast leaves the ability ready again at
                // once.
                addAbilityCooldown(stack, ABILITY_DOOM, (int) (value(stack, ABILITY_DOOM, "cooldown", 90.0D) * 20.0D));
            }
            return;
        }

        if (ABILITY_SCORCHED_EARTH.equals(ability)) {
            // Same pattern as Doom: if no field starts, no cooldown is set. At the fallback of 60
            // seconds the cooldown is 1200 ticks.
            if (DemonicCrownEventHandler.startScorchedEarth(caster, stack)) {
                addAbilityCooldown(stack, ABILITY_SCORCHED_EARTH,
                        (int) (value(stack, ABILITY_SCORCHED_EARTH, "cooldown", 60.0D) * 20.0D));
            }
        }
    }

    /**
     * Lookup behind every getter and cooldown. A stack of another item, or a NaN or infinite stat,
     * returns the fallback.
     */
    private static double value(ItemStack stack, String ability, String stat, double fallback) {
        if (!(stack.m_41720_() instanceof DemonicCrownItem item)) return fallback;
        double v = item.getAbilityValue(stack, ability, stat);
        return Double.isFinite(v) ? v : fallback;
    }

    /**
     * Pays Doom's mana. Without Iron's Spellbooks Doom is free; with it, a wearer short of mana is
     * told so and nothing is spent.
     */
    public static boolean checkAndSpendMana(ServerPlayer player, ItemStack crown) {
        // Without the mod, no mana is read or spent and Doom always passes this step.
        if (!ModList.get().isLoaded("irons_spellbooks")) return true;
        // Clamped at 0 and narrowed to float for the compat calls.
        float cost = (float) Math.max(0.0D, value(crown, ABILITY_DOOM, "mana_cost", 50.0D));
        // The check comes before spending, so a failed check leaves mana untouched. The message
        // shows the cost truncated, so 47.8 appears as 47.
        if (IronSpellsCompat.getPlayerMana(player) < cost) {
            player.m_5661_(Component.m_237110_("message.marrelics.demonic_crown.no_mana",
                    new Object[]{(int) cost}).m_130940_(ChatFormatting.RED), true);
            return false;
        }
        IronSpellsCompat.spendMana(player, cost);
        return true;
    }

    /** Percent of the target's max health dealt by each pulse. */
    public static double getDoomPercentDamage(ItemStack stack) {
        // Returned in percent, not as a fraction: 4.5 means 4.5 percent of max health per pulse.
        return Math.max(0.0D, value(stack, ABILITY_DOOM, "percent_damage", 4.0D));
    }

    /** Flat damage added to each pulse. */
    public static double getDoomFlatDamage(ItemStack stack) {
        return Math.max(0.0D, value(stack, ABILITY_DOOM, "flat_damage", 1.0D));
    }

    /** Seconds a cast Doom lasts; one pulse per second. */
    public static double getDoomDuration(ItemStack stack) {
        // Floored at 1 rather than 0, so a cast lasts at least one second, and so at least one
        // pulse.
        return Math.max(1.0D, value(stack, ABILITY_DOOM, "duration", 8.0D));
    }

    public static double getScorchedRadius(ItemStack stack) {
        // Floored at 0; the fallback of 4 is the bottom of the starting range.
        return Math.max(0.0D, value(stack, ABILITY_SCORCHED_EARTH, "radius", 4.0D));
    }

    /** Damage per second to each enemy in the field. */
    public static double getScorchedDamage(ItemStack stack) {
        return Math.max(0.0D, value(stack, ABILITY_SCORCHED_EARTH, "damage", 1.5D));
    }

    public static double getScorchedDuration(ItemStack stack) {
        // Seconds the field lasts, at worst 0, with 6 as the fallback.
        return Math.max(0.0D, value(stack, ABILITY_SCORCHED_EARTH, "duration", 6.0D));
    }

    /**
     * Always true, so using the crown may equip it into a curio slot with no further condition.
     */
    @Override
    public boolean canEquipFromUse(SlotContext slotContext, ItemStack stack) {
        return true;
    }
}
