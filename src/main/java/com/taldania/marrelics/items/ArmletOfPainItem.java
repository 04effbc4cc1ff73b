/*
 * Defines a toggleable relic worn in the "hands" curio slot, with a single ability, "thorn_vow",
 * that carries four stats: health, damage, armor and drain. Casting the ability is handed to
 * ArmletOfPainEventHandler: switchOn runs at the START stage and switchOff runs at the END stage.
 * Static getters read each stat from a given stack. They fall back to a fixed default when the
 * stack holds another item or its value is not finite, and they clamp the result to zero or above.
 */
package com.taldania.marrelics.items;

import com.taldania.marrelics.event.ArmletOfPainEventHandler;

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

public class ArmletOfPainItem extends RelicItem implements ICurioItem {

    /**
     * This key is used both to build the ability and to look up its stats, so both uses change
     * together if it is renamed.
     */
    public static final String ABILITY = "thorn_vow";

    @Override
    public RelicData constructDefaultRelicData() {
        return RelicData.builder()
                .abilities(AbilitiesData.builder()
                        .ability(AbilityData.builder(ABILITY)
                                .maxLevel(10)
                                .active(CastData.builder().type(CastType.TOGGLEABLE).build())
                                .icon((player, stack, a) -> a)
                                .stat(StatData.builder("health")
                                        .initialValue(9.0D, 10.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 1.0D)
                                        .formatValue(v -> MathUtils.round(v, 1)).build())
                                .stat(StatData.builder("damage")
                                        .initialValue(2.5D, 3.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.3D)
                                        .formatValue(v -> MathUtils.round(v, 1)).build())
                                .stat(StatData.builder("armor")
                                        .initialValue(1.5D, 2.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.2D)
                                        .formatValue(v -> MathUtils.round(v, 1)).build())
                                .stat(StatData.builder("drain")
                                        .initialValue(1.2D, 1.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, -0.04D)
                                        .formatValue(v -> MathUtils.round(v, 2)).build())
                                .build())
                        .build())
                .leveling(new LevelingData(100, 10, 100))
                .loot(LootData.builder()
                        .entry(LootCollections.NETHER)
                        .entry(LootCollections.BASTION)
                        .build())
                .build();
    }

    @Override
    public void castActiveAbility(ItemStack stack, Player player, String ability,
                                  CastType type, CastStage stage) {
        // Ignores every other ability name, and makes no call to the handler while the level's
        // m_5776_ check is true.
        if (!ABILITY.equals(ability)) return;
        if (player.m_9236_().m_5776_()) return;
        switch (stage) {
            case START -> ArmletOfPainEventHandler.switchOn(player, stack);
            // Stages other than START and END fall through to the empty default and do nothing.
            case END -> ArmletOfPainEventHandler.switchOff(player, true);
            default -> {
            }
        }
    }

    /**
     * Returns the fallback when the stack holds a different item, or when the stored value is NaN
     * or infinite, so callers always get a usable number.
     */
    private static double value(ItemStack stack, String stat, double fallback) {
        if (!(stack.m_41720_() instanceof ArmletOfPainItem item)) return fallback;
        double v = item.getAbilityValue(stack, ABILITY, stat);
        return Double.isFinite(v) ? v : fallback;
    }

    public static double getHealthBonus(ItemStack stack) {
        // For example, a stack of any other item yields 10.0 here; a negative stored value is
        // raised to 0.0.
        return Math.max(0.0D, value(stack, "health", 10.0D));
    }

    public static double getDamageBonus(ItemStack stack) {
        return Math.max(0.0D, value(stack, "damage", 3.0D));
    }

    public static double getArmorBonus(ItemStack stack) {
        return Math.max(0.0D, value(stack, "armor", 2.0D));
    }

    public static double getDrainPerSecond(ItemStack stack) {
        // The 1.0 fallback matches the lower end of drain's initial range; because of the clamp,
        // drain never goes below zero.
        return Math.max(0.0D, value(stack, "drain", 1.0D));
    }

    public static boolean isSwitchedOn(ItemStack stack) {
        // Returns false for a stack of any other item, and only checks whether the ability is
        // ticking on a real armlet.
        return stack.m_41720_() instanceof ArmletOfPainItem item && item.isAbilityTicking(stack, ABILITY);
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        // Equipping is accepted only in the curio slot whose identifier is exactly "hands".
        return "hands".equals(slotContext.identifier());
    }

    @Override
    public boolean canEquipFromUse(SlotContext slotContext, ItemStack stack) {
        return true;
    }
}
