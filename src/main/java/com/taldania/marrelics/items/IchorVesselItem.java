/*
 * Declares a relic's three abilities and their stats, forwards its one active cast, stores an
 * ichor amount as a float on the item stack and exposes static per-stack stat accessors. The
 * string constants are the shared keys: constructDefaultRelicData registers each ability and stat
 * under them, and every accessor passes the same pair back to getAbilityValue. setIchor clamps
 * each write through getCapacity, so a written amount lies between zero and the stack's capacity
 * at that moment. Each accessor also answers for stacks of other items by returning a fixed
 * fallback instead of reading a stat.
 */
package com.taldania.marrelics.items;

import com.taldania.marrelics.event.IchorVesselEventHandler;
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

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Vessel of Ichor: a relic that stores ichor on the item stack. The Ascension
 * active ability is handled by {@link IchorVesselEventHandler}.
 */
public class IchorVesselItem extends RelicItem {
    // Ability ids
    public static final String ABILITY_GOLDEN_BLOOD = "golden_blood";
    /**
     * Each ability id is used both when registering the ability and when reading its stats back,
     * so a rename must keep both sides identical or lookups will ask for an ability id that
     * constructDefaultRelicData never registered.
     */
    public static final String ABILITY_ASCENSION = "ascension";
    public static final String ABILITY_NOT_TODAY = "not_today";

    // Golden Blood (passive)
    public static final String STAT_CAPACITY = "capacity";
    /**
     * Like STAT_CAPACITY above, these are read only under ABILITY_GOLDEN_BLOOD; threshold is a
     * fraction that its formatter shows as a percent, so 0.32 displays as 32.
     */
    public static final String STAT_FILL_RATE = "fill_rate";
    public static final String STAT_ABSORB_RATE = "absorb_rate";
    public static final String STAT_THRESHOLD = "threshold";

    // Ascension (active)
    public static final String STAT_DAMAGE_PER_ICHOR = "damage_per_ichor";
    public static final String STAT_SPEED_PER_ICHOR = "speed_per_ichor";
    public static final String STAT_DURATION = "duration";
    public static final String STAT_RECOIL_PER_ICHOR = "recoil_per_ichor";
    public static final String STAT_RECOIL_DURATION = "recoil_duration";
    /**
     * STAT_COOLDOWN is registered under both Ascension and Not Today; the two values stay separate
     * because every lookup pairs it with an ability id, as getAscensionCooldown and
     * getNotTodayCooldown do.
     */
    public static final String STAT_COOLDOWN = "cooldown";

    // Not Today (passive)
    public static final String STAT_ICHOR_REQUIRED = "ichor_required";
    public static final String STAT_GRACE = "grace";

    /**
     * Passed as Ascension's requiredLevel in constructDefaultRelicData, so changing it moves the
     * unlock point of that ability.
     */
    public static final int ASCENSION_LEVEL = 5;
    /**
     * Same role for Not Today, which is registered with requiredLevel 10.
     */
    public static final int NOT_TODAY_LEVEL = 10;

    public static final double MIN_BURN = 10.0;

    /** Fill cap as a fraction of capacity while unworthy. */
    public static final double UNWORTHY_FILL_CAP = 0.5;

    /** Damage below this amount is too light to absorb. */
    public static final float MIN_ABSORBED_HIT = 2.0f;

    public static final double MAX_DAMAGE_BONUS = 1.5;  // +150%
    public static final double MAX_RECOIL = 0.7;

    /**
     * NBT key shared by getIchor and setIchor; renaming it would leave amounts already written
     * under the old key unread.
     */
    private static final String TAG_ICHOR = "marrelics_ichor";

    public IchorVesselItem() {
    }

    @Override
    public RelicData constructDefaultRelicData() {
        // Golden Blood has no requiredLevel and a maxLevel of 20, while Ascension and Not Today
        // cap at 10 and unlock at ASCENSION_LEVEL and NOT_TODAY_LEVEL. Only Ascension is built
        // with active(...), which is why castActiveAbility handles just that id. Fractional stats
        // are scaled by 100 in their formatters, so a damage per ichor of 0.008 displays as 0.8
        // and a speed per ichor of 0.0045 as 0.45.
        return RelicData.builder()
                .abilities(AbilitiesData.builder()
                        .ability(AbilityData.builder(ABILITY_GOLDEN_BLOOD)
                                .maxLevel(20)
                                .icon((player, stack, ability) -> ability)
                                .stat(StatData.builder(STAT_CAPACITY)
                                        .initialValue(40.0, 48.0)
                                        .upgradeModifier(UpgradeOperation.ADD, 1.15D)
                                        .formatValue(value -> MathUtils.round(value, 0))
                                        .build())
                                .stat(StatData.builder(STAT_FILL_RATE)
                                        .initialValue(8.0, 7.2)
                                        .upgradeModifier(UpgradeOperation.ADD, -0.085D)
                                        .formatValue(value -> MathUtils.round(value, 1))
                                        .build())
                                .stat(StatData.builder(STAT_ABSORB_RATE)
                                        .initialValue(2.0, 2.3)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.058D)
                                        .formatValue(value -> MathUtils.round(value, 1))
                                        .build())
                                .stat(StatData.builder(STAT_THRESHOLD)
                                        .initialValue(0.32, 0.35)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.0053D)
                                        .formatValue(value -> MathUtils.round(value * 100, 0))
                                        .build())
                                .build())
                        .ability(AbilityData.builder(ABILITY_ASCENSION)
                                .requiredLevel(ASCENSION_LEVEL)
                                .maxLevel(10)
                                .active(CastData.builder().type(CastType.INSTANTANEOUS).build())
                                .icon((player, stack, ability) -> ability)
                                .stat(StatData.builder(STAT_DAMAGE_PER_ICHOR)
                                        .initialValue(0.008, 0.009)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.00032D)
                                        .formatValue(value -> MathUtils.round(value * 100, 1))
                                        .build())
                                .stat(StatData.builder(STAT_SPEED_PER_ICHOR)
                                        .initialValue(0.004, 0.0045)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.00016D)
                                        .formatValue(value -> MathUtils.round(value * 100, 2))
                                        .build())
                                .stat(StatData.builder(STAT_DURATION)
                                        .initialValue(6.0, 7.0)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.21D)
                                        .formatValue(value -> MathUtils.round(value, 1))
                                        .build())
                                .stat(StatData.builder(STAT_RECOIL_PER_ICHOR)
                                        .initialValue(0.010, 0.009)
                                        .upgradeModifier(UpgradeOperation.ADD, -0.00032D)
                                        .formatValue(value -> MathUtils.round(value * 100, 2))
                                        .build())
                                .stat(StatData.builder(STAT_RECOIL_DURATION)
                                        .initialValue(20.0, 18.0)
                                        .upgradeModifier(UpgradeOperation.ADD, -0.42D)
                                        .formatValue(value -> MathUtils.round(value, 0))
                                        .build())
                                .stat(StatData.builder(STAT_COOLDOWN)
                                        .initialValue(15.0, 12.0)
                                        .upgradeModifier(UpgradeOperation.ADD, -0.42D)
                                        .formatValue(value -> MathUtils.round(value, 0))
                                        .build())
                                .build())
                        .ability(AbilityData.builder(ABILITY_NOT_TODAY)
                                .requiredLevel(NOT_TODAY_LEVEL)
                                .maxLevel(10)
                                .icon((player, stack, ability) -> ability)
                                .stat(StatData.builder(STAT_ICHOR_REQUIRED)
                                        .initialValue(20.0, 18.0)
                                        .upgradeModifier(UpgradeOperation.ADD, -0.84D)
                                        .formatValue(value -> MathUtils.round(value, 0))
                                        .build())
                                .stat(StatData.builder(STAT_GRACE)
                                        .initialValue(2.5, 3.0)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.11D)
                                        .formatValue(value -> MathUtils.round(value, 1))
                                        .build())
                                .stat(StatData.builder(STAT_COOLDOWN)
                                        .initialValue(240.0, 200.0)
                                        .upgradeModifier(UpgradeOperation.ADD, -7.4D)
                                        .formatValue(value -> MathUtils.round(value, 0))
                                        .build())
                                .build())
                        .build())
                .leveling(new LevelingData(100, 30, 100))
                .loot(LootData.builder()
                        .entry(LootCollections.BASTION)
                        .build())
                .build();
    }

    /**
     * Work happens only at the END stage and only for Ascension, the single ability registered as
     * active; Golden Blood and Not Today have no cast path in this class.
     */
    @Override
    public void castActiveAbility(ItemStack stack, Player player, String ability, CastType type, CastStage stage) {
        // This check runs before the stage check, so while m_21023_ is true for
        // ModEffects.SHADOW_VOID every stage of every cast is dropped, not just END.
        if (player.m_21023_(ModEffects.SHADOW_VOID.get())) return;
        if (stage != CastStage.END) return;

        // Any other ability id falls through with no effect.
        if (ABILITY_ASCENSION.equals(ability)) {
            IchorVesselEventHandler.castAscension(stack, player);
        }
    }

    // ----------------------------------------------------------------------
    // NBT helper for the stored ichor.
    // ----------------------------------------------------------------------

    public static float getIchor(ItemStack stack) {
        // A null tag yields 0, so a stack that has never been written reads as empty.
        CompoundTag tag = stack.m_41783_();
        return tag == null ? 0.0f : tag.m_128457_(TAG_ICHOR);
    }

    /**
     * Every write is clamped to the range from 0 to getCapacity(stack): with capacity 40,
     * setIchor(stack, 55) stores 40 and setIchor(stack, -3) stores 0. Since getIchor does not
     * clamp, an amount stored above a later, lower capacity is returned as is until the next
     * write.
     */
    public static void setIchor(ItemStack stack, float value) {
        float capped = (float) Math.max(0.0, Math.min(value, getCapacity(stack)));
        stack.m_41784_().m_128350_(TAG_ICHOR, capped);
    }

    // ----------------------------------------------------------------------
    // Stat accessors.
    // ----------------------------------------------------------------------

    public static double getCapacity(ItemStack stack) {
        // Every accessor below has this shape: read the stat when the stack's m_41720_ is an
        // IchorVesselItem, else return a fixed fallback.
        if (stack.m_41720_() instanceof IchorVesselItem ichorVessel) {
            // Capacity is floored at 1.0, so the clamp range in setIchor always spans at least 0
            // to 1 even if the stat comes back at or below zero.
            return Math.max(1.0, ichorVessel.getAbilityValue(stack, ABILITY_GOLDEN_BLOOD, STAT_CAPACITY));
        }

        // Fallback for any other item; setIchor on such a stack therefore clamps to 40.
        return 40.0;
    }

    public static double getFillRate(ItemStack stack) {
        if (stack.m_41720_() instanceof IchorVesselItem ichorVessel) {
            // Floored at 0.5, so the fill rate returned is never zero or negative whatever the
            // stat reads.
            return Math.max(0.5, ichorVessel.getAbilityValue(stack, ABILITY_GOLDEN_BLOOD, STAT_FILL_RATE));
        }

        return 8.0;
    }

    public static double getAbsorbRate(ItemStack stack) {
        if (stack.m_41720_() instanceof IchorVesselItem ichorVessel) {
            // Floored at 0.1 for the same reason.
            return Math.max(0.1, ichorVessel.getAbilityValue(stack, ABILITY_GOLDEN_BLOOD, STAT_ABSORB_RATE));
        }

        return 2.0;
    }

    public static double getThreshold(ItemStack stack) {
        if (stack.m_41720_() instanceof IchorVesselItem ichorVessel) {
            // Unlike capacity, fill rate and absorb rate, threshold and every stat after it are
            // returned without a floor.
            return ichorVessel.getAbilityValue(stack, ABILITY_GOLDEN_BLOOD, STAT_THRESHOLD);
        }

        // The fallback 0.35 is the second initial bound of the threshold stat, while the other
        // Golden Blood fallbacks (40, 8, 2) use the first.
        return 0.35;
    }

    public static double getDamagePerIchor(ItemStack stack) {
        if (stack.m_41720_() instanceof IchorVesselItem ichorVessel) {
            return ichorVessel.getAbilityValue(stack, ABILITY_ASCENSION, STAT_DAMAGE_PER_ICHOR);
        }

        // Fallback 0.008 is the first initial bound, which the formatter shows as 0.8.
        return 0.008;
    }

    public static double getSpeedPerIchor(ItemStack stack) {
        if (stack.m_41720_() instanceof IchorVesselItem ichorVessel) {
            return ichorVessel.getAbilityValue(stack, ABILITY_ASCENSION, STAT_SPEED_PER_ICHOR);
        }

        return 0.004;
    }

    public static double getAscensionDuration(ItemStack stack) {
        if (stack.m_41720_() instanceof IchorVesselItem ichorVessel) {
            return ichorVessel.getAbilityValue(stack, ABILITY_ASCENSION, STAT_DURATION);
        }

        // Fallback 6.0 is the first initial bound of the duration stat.
        return 6.0;
    }

    public static double getRecoilPerIchor(ItemStack stack) {
        if (stack.m_41720_() instanceof IchorVesselItem ichorVessel) {
            return ichorVessel.getAbilityValue(stack, ABILITY_ASCENSION, STAT_RECOIL_PER_ICHOR);
        }

        return 0.010;
    }

    public static double getRecoilDuration(ItemStack stack) {
        if (stack.m_41720_() instanceof IchorVesselItem ichorVessel) {
            return ichorVessel.getAbilityValue(stack, ABILITY_ASCENSION, STAT_RECOIL_DURATION);
        }

        return 20.0;
    }

    public static double getAscensionCooldown(ItemStack stack) {
        if (stack.m_41720_() instanceof IchorVesselItem ichorVessel) {
            return ichorVessel.getAbilityValue(stack, ABILITY_ASCENSION, STAT_COOLDOWN);
        }

        return 15.0;
    }

    public static double getIchorRequired(ItemStack stack) {
        if (stack.m_41720_() instanceof IchorVesselItem ichorVessel) {
            // Read under ABILITY_NOT_TODAY, registered with requiredLevel NOT_TODAY_LEVEL; the
            // fallback 20.0 is its first initial bound.
            return ichorVessel.getAbilityValue(stack, ABILITY_NOT_TODAY, STAT_ICHOR_REQUIRED);
        }

        return 20.0;
    }

    public static double getGrace(ItemStack stack) {
        if (stack.m_41720_() instanceof IchorVesselItem ichorVessel) {
            // Grace is also read under ABILITY_NOT_TODAY, with fallback 2.5, its first initial
            // bound.
            return ichorVessel.getAbilityValue(stack, ABILITY_NOT_TODAY, STAT_GRACE);
        }

        return 2.5;
    }

    public static double getNotTodayCooldown(ItemStack stack) {
        if (stack.m_41720_() instanceof IchorVesselItem ichorVessel) {
            // Reads the Not Today cooldown, whose first initial bound of 240.0 is also the
            // fallback below.
            return ichorVessel.getAbilityValue(stack, ABILITY_NOT_TODAY, STAT_COOLDOWN);
        }

        return 240.0;
    }
}
