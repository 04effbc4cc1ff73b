/*
 * Defines a wearable relic with one toggleable ability, mana_shield, whose single stat
 * damage_per_mana is set up in constructDefaultRelicData. A toggle cast passes through
 * castActiveAbility to the static switchOn and switchOff of ManaFluxVeilEventHandler, which hold
 * the on/off state, so the item itself keeps none. Other code reads the stat through the static
 * getDamagePerMana, which takes any stack and falls back to 1.0 when the stack is not a veil.
 */
package com.taldania.marrelics.items;

import com.taldania.marrelics.event.ManaFluxVeilEventHandler;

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
 * Curio veil with a toggled mana shield: while it is up, IronSpellsCompat pays incoming damage with
 * Iron's Spellbooks mana at damage_per_mana. ManaFluxVeilEventHandler keeps the shield state and
 * its client sync.
 */
public class ManaFluxVeilItem extends RelicItem implements ICurioItem {

    /**
     * Ability id shared by the data builder, the cast filter and the stat lookup, so all three
     * must use the same string.
     */
    public static final String ABILITY_MANA_SHIELD = "mana_shield";

    public ManaFluxVeilItem() {
    }

    @Override
    public RelicData constructDefaultRelicData() {
        // damage_per_mana is seeded from 1.0 and 1.5, each upgrade adds 0.15 under
        // UpgradeOperation.ADD, and the tooltip rounds it to two places.
        return RelicData.builder()
                .abilities(AbilitiesData.builder()
                        .ability(AbilityData.builder(ABILITY_MANA_SHIELD)
                                .maxLevel(10)
                                .active(CastData.builder().type(CastType.TOGGLEABLE).build())
                                .icon((player, stack, ability) -> ability)
                                .stat(StatData.builder("damage_per_mana")
                                        .initialValue(1.0D, 1.5D)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.15D)
                                        .formatValue(value -> MathUtils.round(value, 2))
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
        // Casts for any other ability id are ignored.
        if (!ABILITY_MANA_SHIELD.equals(ability)) return;
        // When the player's level reports m_5776_, the cast stops here and neither handler method
        // runs.
        if (player.m_9236_().m_5776_()) return;
        // START raises the shield and END lowers it, as the toggle goes.
        switch (stage) {
            case START -> ManaFluxVeilEventHandler.switchOn(player);
            case END -> ManaFluxVeilEventHandler.switchOff(player);
            // Other cast stages do nothing for this toggle.
            default -> {
            }
        }
    }

    /**
     * Damage blocked per point of mana spent; never below 0.1, because IronSpellsCompat divides by
     * it.
     */
    public static double getDamagePerMana(ItemStack stack) {
        // Any stack that does not hold a veil, including an empty one, yields the neutral 1.0.
        if (stack.m_41720_() instanceof ManaFluxVeilItem item) {
            double value = item.getAbilityValue(stack, ABILITY_MANA_SHIELD, "damage_per_mana");
            // A NaN or infinite stat also gives 1.0, and finite values are only clamped from
            // below: 0.05 becomes 0.1, while 1.3 passes unchanged.
            return Double.isFinite(value) ? Math.max(0.1D, value) : 1.0D;
        }
        return 1.0D;
    }

    /**
     * Returning true lets Curios equip the veil directly when the item is used.
     */
    @Override
    public boolean canEquipFromUse(SlotContext slotContext, ItemStack stack) {
        return true;
    }
}
