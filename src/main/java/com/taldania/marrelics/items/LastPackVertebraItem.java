/*
 * Defines a charm-slot relic with an active tracking ability and a passive unlocked at relic level
 * 5, both driven by stats read through static getters. Casting unreturning_trail at the END stage
 * passes the stack and player to LastPackVertebraEventHandler.castTrail. Werewolf logic goes
 * through the static WerewolfAccess hook. While that hook is null, the hunt form reads as
 * MOD_MISSING and bleeding is skipped. Each getter falls back to the midpoint of its stat's
 * starting pair when the stack holds another item.
 */
package com.taldania.marrelics.items;

import com.taldania.marrelics.event.LastPackVertebraEventHandler;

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
import it.hurts.sskirillss.relics.utils.MathUtils;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public class LastPackVertebraItem extends RelicItem implements ICurioItem {
    public static final String ABILITY_UNRETURNING_TRAIL = "unreturning_trail";
    public static final String ABILITY_THREE_HIDES = "three_hides";
    /**
     * This is the relic level at which three_hides opens, set as its requiredLevel and so checked
     * by canUseAbility in hasThreeHides.
     */
    public static final int THREE_HIDES_LEVEL = 5;
    /**
     * This hook is static, shared by every stack and null until assigned. getHuntForm and
     * applyBleeding read it into a local before using it.
     */
    public static WerewolfAccess werewolfAccess;

    /**
     * MOD_MISSING is produced here when no access is set. The other values come only from a
     * WerewolfAccess implementation.
     */
    public enum HuntForm {
        MOD_MISSING,
        NOT_WEREWOLF,
        UNTRANSFORMED,
        PARTIAL,
        SURVIVALIST,
        BEAST
    }

    public interface WerewolfAccess {
        HuntForm form(Player player);
        void applyBleeding(LivingEntity entity, int ticks);
    }

    @Override
    public RelicData constructDefaultRelicData() {
        // range gains 0.6 per upgrade and max_traces gains 0.3, from 4 to 6.7 after nine.
        // base_bonus, trace_bonus and beast_bonus are fractions shown as percents, so 0.16
        // displays as 16. cooldown loses 1 per upgrade. survival_stride loses 0.05, from 3.3 to
        // 2.85 after nine.
        return RelicData.builder()
                .abilities(AbilitiesData.builder()
                        .ability(AbilityData.builder(ABILITY_UNRETURNING_TRAIL)
                                .maxLevel(10)
                                .active(CastData.builder()
                                        .type(CastType.INSTANTANEOUS)
                                        .build())
                                .icon((player, stack, ability) -> ability)
                                .stat(StatData.builder("range")
                                        .initialValue(18.0D, 22.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.6D)
                                        .formatValue(value -> MathUtils.round(value, 1))
                                        .build())
                                .stat(StatData.builder("duration")
                                        .initialValue(7.0D, 9.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.3D)
                                        .formatValue(value -> MathUtils.round(value, 1))
                                        .build())
                                .stat(StatData.builder("max_traces")
                                        .initialValue(4.0D, 4.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.3D)
                                        .formatValue(value -> MathUtils.round(value, 0))
                                        .build())
                                .stat(StatData.builder("base_bonus")
                                        .initialValue(0.10D, 0.16D)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.012D)
                                        .formatValue(value -> MathUtils.round(value * 100.0D, 0))
                                        .build())
                                .stat(StatData.builder("trace_bonus")
                                        .initialValue(0.05D, 0.07D)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.006D)
                                        .formatValue(value -> MathUtils.round(value * 100.0D, 0))
                                        .build())
                                .stat(StatData.builder("cooldown")
                                        .initialValue(38.0D, 34.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, -1.0D)
                                        .formatValue(value -> MathUtils.round(value, 0))
                                        .build())
                                .build())
                        .ability(AbilityData.builder(ABILITY_THREE_HIDES)
                                .maxLevel(10)
                                .requiredLevel(THREE_HIDES_LEVEL)
                                .icon((player, stack, ability) -> ability)
                                .stat(StatData.builder("survival_stride")
                                        .initialValue(3.3D, 3.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, -0.05D)
                                        .formatValue(value -> MathUtils.round(value, 1))
                                        .build())
                                .stat(StatData.builder("beast_bonus")
                                        .initialValue(0.12D, 0.18D)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.012D)
                                        .formatValue(value -> MathUtils.round(value * 100.0D, 0))
                                        .build())
                                .stat(StatData.builder("bleeding_duration")
                                        .initialValue(2.5D, 3.5D)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.25D)
                                        .formatValue(value -> MathUtils.round(value, 1))
                                        .build())
                                .build())
                        .build())
                .leveling(new LevelingData(100, 15, 100))
                .loot(LootData.builder()
                        .entry("werewolves:entities/alpha_werewolf", 0.040F)
                        .build())
                .build();
    }

    @Override
    public void castActiveAbility(ItemStack stack, Player player, String ability, CastType castType, CastStage stage) {
        // three_hides has no cast data, so only unreturning_trail at END reaches the handler.
        if (stage != CastStage.END || !ABILITY_UNRETURNING_TRAIL.equals(ability)) {
            return;
        }

        LastPackVertebraEventHandler.castTrail(stack, player);
    }

    public static HuntForm getHuntForm(Player player) {
        // Reading the field once makes the null test and the call use the same reference even if
        // the field is reassigned in between.
        WerewolfAccess access = werewolfAccess;
        return access == null ? HuntForm.MOD_MISSING : access.form(player);
    }

    public static void applyBleeding(LivingEntity entity, int ticks) {
        WerewolfAccess access = werewolfAccess;
        if (access != null) {
            access.applyBleeding(entity, ticks);
        }
    }

    /**
     * This is true only for this item once three_hides passes canUseAbility, which its
     * requiredLevel of 5 gates.
     */
    public static boolean hasThreeHides(ItemStack stack) {
        return stack.m_41720_() instanceof LastPackVertebraItem item
                && item.canUseAbility(stack, ABILITY_THREE_HIDES);
    }

    /**
     * This shared lookup returns the stat for this relic and the given fallback for any other
     * item.
     */
    private static double value(ItemStack stack, String ability, String stat, double fallback) {
        return stack.m_41720_() instanceof LastPackVertebraItem item
                ? item.getAbilityValue(stack, ability, stat)
                : fallback;
    }

    public static double getRange(ItemStack stack) {
        // 20 is the midpoint of the 18 to 22 starting pair, as 8 is for duration's 7 to 9.
        return value(stack, ABILITY_UNRETURNING_TRAIL, "range", 20.0D);
    }

    public static double getDuration(ItemStack stack) {
        return value(stack, ABILITY_UNRETURNING_TRAIL, "duration", 8.0D);
    }

    public static int getMaxTraces(ItemStack stack) {
        // The value is rounded and kept at least 1, so 6.7 gives 7 and 4.3 gives 4.
        return Math.max(1, (int) Math.round(value(stack, ABILITY_UNRETURNING_TRAIL, "max_traces", 4.0D)));
    }

    public static double getBaseBonus(ItemStack stack) {
        // 0.13 is the midpoint of 0.10 to 0.16, returned as a fraction, not a percent; 0.06 for
        // trace_bonus is likewise midway between 0.05 and 0.07.
        return value(stack, ABILITY_UNRETURNING_TRAIL, "base_bonus", 0.13D);
    }

    public static double getTraceBonus(ItemStack stack) {
        return value(stack, ABILITY_UNRETURNING_TRAIL, "trace_bonus", 0.06D);
    }

    public static double getCooldown(ItemStack stack) {
        // 36 lies midway between the starting pair 38 and 34.
        return value(stack, ABILITY_UNRETURNING_TRAIL, "cooldown", 36.0D);
    }

    public static double getSurvivalStride(ItemStack stack) {
        // 3.15 lies midway between 3.3 and 3.0. beast_bonus and bleeding_duration use their
        // midpoints 0.15 and 3.0 the same way.
        return value(stack, ABILITY_THREE_HIDES, "survival_stride", 3.15D);
    }

    public static double getBeastBonus(ItemStack stack) {
        return value(stack, ABILITY_THREE_HIDES, "beast_bonus", 0.15D);
    }

    public static double getBleedingDuration(ItemStack stack) {
        return value(stack, ABILITY_THREE_HIDES, "bleeding_duration", 3.0D);
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        // Only the Curios slot whose identifier is "charm" accepts this relic.
        return "charm".equals(slotContext.identifier());
    }

    @Override
    public boolean canEquipFromUse(SlotContext slotContext, ItemStack stack) {
        return true;
    }
}
