/*
 * Defines a wearable relic with one instantaneous ability, duel, whose radius, duration and
 * cooldown stats are built in constructDefaultRelicData. After its guards, castActiveAbility asks
 * WarHelmetEventHandler.startDuel to build the arena, and it spends the cooldown only when that
 * call returns true. Static getters read the stats with a fallback for unreadable values and a
 * lower bound for each, so the handler receives bounded numbers.
 */
package com.taldania.marrelics.items;

import com.taldania.marrelics.event.WarHelmetEventHandler;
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
 * Curio helmet whose only ability is the duel: the wearer and the creature in sight are walled into
 * an arena until the time runs out or one of them falls. WarHelmetEventHandler builds and ends the
 * arena and keeps the duel lock.
 */
public class WarHelmetItem extends RelicItem implements ICurioItem {

    /**
     * Ability id used by the builder, the cast filter, the cooldown and every stat read.
     */
    public static final String ABILITY_DUEL = "duel";

    public WarHelmetItem() {
    }

    @Override
    public RelicData constructDefaultRelicData() {
        // radius is seeded from 8 and 10 with an ADD of 0.0, so upgrades never widen it. duration
        // gains 1 second per upgrade. cooldown is seeded from 120 and 100 seconds and loses 4
        // seconds per upgrade.
        return RelicData.builder()
                .abilities(AbilitiesData.builder()
                        .ability(AbilityData.builder(ABILITY_DUEL)
                                .maxLevel(10)
                                .active(CastData.builder()
                                        .type(CastType.INSTANTANEOUS)
                                        .build())
                                .icon((player, stack, ability) -> ability)
                                .stat(StatData.builder("radius")
                                        .initialValue(8.0D, 10.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.0D)
                                        .formatValue(value -> MathUtils.round(value, 0))
                                        .build())
                                .stat(StatData.builder("duration")
                                        .initialValue(15.0D, 20.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 1.0D)
                                        .formatValue(value -> MathUtils.round(value, 0))
                                        .build())
                                .stat(StatData.builder("cooldown")
                                        .initialValue(120.0D, 100.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, -4.0D)
                                        .formatValue(value -> MathUtils.round(value, 0))
                                        .build())
                                .build())
                        .build())
                .leveling(new LevelingData(100, 10, 100))
                .loot(LootData.builder()
                        .entry(LootCollections.ANTHROPOGENIC)
                        .build())
                .build();
    }

    @Override
    public void castActiveAbility(ItemStack stack, Player player, String ability, CastType type, CastStage stage) {
        // A player for whom m_21023_ reports the SHADOW_VOID effect is refused before the ability
        // id is even checked.
        if (player.m_21023_(ModEffects.SHADOW_VOID.get())) return;
        if (!ABILITY_DUEL.equals(ability)) return;
        // An INSTANTANEOUS cast acts only at its END stage, so each cast tries to start at most
        // one duel.
        if (stage != CastStage.END) return;
        // When the player's level reports m_5776_, no duel is attempted.
        if (player.m_9236_().m_5776_()) return;

        // The cooldown is only spent when an arena was really raised.
        if (WarHelmetEventHandler.startDuel(player, stack)) {
            // Seconds are converted to ticks at 20 per second and truncated: 80 seconds gives 1600
            // ticks, and 80.5 gives 1610.
            addAbilityCooldown(stack, ABILITY_DUEL, (int) (getCooldown(stack) * 20.0D));
        }
    }

    /**
     * Reads one duel stat from a helmet stack; a stack that is not a helmet, or a NaN or infinite
     * stat, gives the caller's fallback instead.
     */
    private static double value(ItemStack stack, String stat, double fallback) {
        if (!(stack.m_41720_() instanceof WarHelmetItem item)) return fallback;
        double v = item.getAbilityValue(stack, ABILITY_DUEL, stat);
        return Double.isFinite(v) ? v : fallback;
    }

    /** Arena radius in blocks. */
    public static double getRadius(ItemStack stack) {
        // Never below 3 blocks: a stat of 2 yields 3, and an unreadable one yields 8.
        return Math.max(3.0D, value(stack, "radius", 8.0D));
    }

    /** Duel length in seconds. */
    public static double getDuration(ItemStack stack) {
        // At least 1 second, and 15 when the stat cannot be read.
        return Math.max(1.0D, value(stack, "duration", 15.0D));
    }

    /**
     * Cooldown in seconds, floored at 0 so the tick count in castActiveAbility is never negative;
     * 120 when unreadable.
     */
    public static double getCooldown(ItemStack stack) {
        return Math.max(0.0D, value(stack, "cooldown", 120.0D));
    }

    /**
     * Returning true lets Curios equip the helmet directly when the item is used.
     */
    @Override
    public boolean canEquipFromUse(SlotContext slotContext, ItemStack stack) {
        return true;
    }
}
