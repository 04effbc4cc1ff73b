/*
 * Defines a charm-slot relic with one passive ability whose deferred stat, a percentage, is
 * exposed as a bounded fraction through fraction(ItemStack). Upgrades raise that percentage, while
 * the duration stat stays at 5. The loot entries place the relic in three vanilla chest tables.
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

import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public final class LastDaySpoolItem extends RelicItem implements ICurioItem {
    public static final String ABILITY = "living_suture";

    @Override
    public RelicData constructDefaultRelicData() {
        // deferred starts at 10 and gains 3 per upgrade, so nine upgrades give 37. The ADD of 0
        // keeps duration at 5 at every level. The chest chances are 0.06, 0.03 and 0.04.
        return RelicData.builder()
                .abilities(AbilitiesData.builder()
                        .ability(AbilityData.builder(ABILITY)
                                .maxLevel(10)
                                .icon((player, stack, ability) -> ability)
                                .stat(StatData.builder("deferred")
                                        .initialValue(10.0D, 10.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 3.0D)
                                        .formatValue(value -> MathUtils.round(value, 0))
                                        .build())
                                .stat(StatData.builder("duration")
                                        .initialValue(5.0D, 5.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.0D)
                                        .formatValue(value -> MathUtils.round(value, 0))
                                        .build())
                                .build())
                        .build())
                .leveling(new LevelingData(100, 10, 100))
                .loot(LootData.builder()
                        .entry("minecraft:chests/stronghold_library", 0.060F)
                        .entry("minecraft:chests/ancient_city", 0.030F)
                        .entry("minecraft:chests/abandoned_mineshaft", 0.040F)
                        .build())
                .build();
    }

    /**
     * The percent becomes a fraction bounded to 0.0 to 0.40, so 37 gives 0.37 and 45 would give
     * 0.40. NaN or infinity gives 0. So does any other item, so callers can multiply by the result
     * without checking the stack.
     */
    public static float fraction(ItemStack stack) {
        if (stack.m_41720_() instanceof LastDaySpoolItem relic) {
            double percent = relic.getAbilityValue(stack, ABILITY, "deferred");
            return Double.isFinite(percent)
                    ? (float) Mth.m_14008_(percent / 100.0D, 0.0D, 0.40D)
                    : 0.0F;
        }

        return 0.0F;
    }

    /**
     * Only the Curios slot whose identifier is "charm" accepts this relic.
     */
    @Override
    public boolean canEquip(SlotContext context, ItemStack stack) {
        return "charm".equals(context.identifier());
    }

    @Override
    public boolean canEquipFromUse(SlotContext context, ItemStack stack) {
        return true;
    }
}
