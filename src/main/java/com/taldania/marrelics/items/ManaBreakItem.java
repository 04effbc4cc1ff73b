/*
 * Defines a relic weapon whose default data sets up a mana burn ability with flat and percent
 * stats, an arcane suppression ability gated behind relic level 5, leveling and loot entries. When
 * held in the main hand it adds two fixed additive attribute modifiers. Static accessors read the
 * burn stats and the suppression level from any stack and return fixed fallbacks when the stack's
 * item is not this class, so callers need not check the item first. Equipping is accepted in every
 * slot context.
 */
package com.taldania.marrelics.items;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import it.hurts.sskirillss.relics.items.relics.base.RelicItem;
import it.hurts.sskirillss.relics.items.relics.base.data.RelicData;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.AbilitiesData;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.AbilityData;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.LevelingData;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.StatData;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.misc.UpgradeOperation;
import it.hurts.sskirillss.relics.items.relics.base.data.loot.LootData;
import it.hurts.sskirillss.relics.utils.MathUtils;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public class ManaBreakItem extends RelicItem implements ICurioItem {

    @Override
    public RelicData constructDefaultRelicData() {
        // Each stat starts within its two initial bounds, and the ADD upgrade raises it by the
        // modifier per level: a flat burn starting at 2.0 gains 10 × 0.6667 ≈ 6.67 over ten
        // upgrades, ending near 8.67, while a percent burn starting at 1.5 gains 3.889, ending
        // near 5.39.
        return RelicData.builder()
                .abilities(AbilitiesData.builder()
                        .ability(AbilityData.builder("mana_burn")
                                .maxLevel(10)
                                .icon((player, stack, ability) -> ability)
                                .stat(StatData.builder("mana_burn_flat")
                                        .initialValue(2.0, 5.0)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.6667)
                                        .formatValue(value -> MathUtils.round(value, 0))
                                        .build())
                                .stat(StatData.builder("mana_burn_percent")
                                        .initialValue(1.5, 3.0)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.3889)
                                        .formatValue(value -> MathUtils.round(value, 1))
                                        .build())
                                .build())
                        // Arcane Suppression, unlocked at relic level 5; 10 percent per upgrade
                        .ability(AbilityData.builder("arcane_suppression")
                                .requiredLevel(5)
                                .maxLevel(5)
                                .icon((player, stack, ability) -> ability)
                                .stat(StatData.builder("suppression_percent")
                                        .initialValue(0.0, 0.0)
                                        .upgradeModifier(UpgradeOperation.ADD, 10.0)
                                        .formatValue(value -> MathUtils.round(value, 0))
                                        .build())
                                .build())
                        .build())
                .leveling(new LevelingData(100, 10, 200))
                .loot(LootData.builder()
                        .entry("irons_spellbooks:chests/(catacombs|citadel|evoker_fort|ice_spider_den|impaled_icebreaker|mangrove_hut|mountain_tower|pyromancer_tower|battleground)[\\w_/]*", 0.025F)
                        .entry("irons_spellbooks:chests/(priest_house|sewer_loot)", 0.025F)
                        .build())
                .build();
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        // A new multimap is built on every call, so any slot other than the main hand gets an
        // empty map.
        Multimap<Attribute, AttributeModifier> multimap = HashMultimap.create();
        if (slot == EquipmentSlot.MAINHAND) {
            // Both amounts, 4 and -2.4, use ADDITION and ignore the stack, so they stay the same
            // at every relic level.
            multimap.put(Attributes.f_22281_,
                    new AttributeModifier(f_41374_, "Weapon modifier", 4d, AttributeModifier.Operation.ADDITION));
            multimap.put(Attributes.f_22283_,
                    new AttributeModifier(f_41375_, "Weapon modifier", -2.4d, AttributeModifier.Operation.ADDITION));
        }
        return multimap;
    }

    /**
     * Reads the flat stat through getAbilityValue; a stack whose m_41720_ result is not a
     * ManaBreakItem yields 2.0, the stat's lower initial bound.
     */
    public static double getManaBurnFlat(ItemStack stack) {
        if (stack.m_41720_() instanceof ManaBreakItem item) {
            return item.getAbilityValue(stack, "mana_burn", "mana_burn_flat");
        }
        return 2.0;
    }

    /**
     * Same pattern for the percent stat, falling back to 1.5, its lower initial bound.
     */
    public static double getManaBurnPercent(ItemStack stack) {
        if (stack.m_41720_() instanceof ManaBreakItem item) {
            return item.getAbilityValue(stack, "mana_burn", "mana_burn_percent");
        }
        return 1.5;
    }

    // Returns the suppression level (0-5). 0 means locked (level < 5).
    public static int getArcaneSuppressionLevel(ItemStack stack) {
        if (stack.m_41720_() instanceof ManaBreakItem item) {
            // This relic level gate mirrors requiredLevel(5) in the ability data, so a stack below
            // level 5 reports 0 whatever the stat holds.
            if (item.getLevel(stack) < 5) return 0;
            double percent = item.getAbilityValue(stack, "arcane_suppression", "suppression_percent");
            // Each upgrade adds 10, so dividing by 10 and truncating maps 0, 10 … 50 to levels 0
            // to 5; for example 30.0 gives 3.
            return (int) (percent / 10.0);
        }
        return 0;
    }

    @Override
    public boolean canEquipFromUse(SlotContext slotContext, ItemStack stack) {
        return true;
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        // No slot identifier is checked here or in canEquipFromUse, so any slot context accepts
        // the item.
        return true;
    }
}
