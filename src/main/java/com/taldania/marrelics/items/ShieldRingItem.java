/*
 * Defines a curio ring with two abilities: blood_shield, a toggle whose absorption and lp_cost
 * stats set how much of a hit the shield takes and what it costs, and devour, a passive unlocked
 * at relic level 5 with an lp_multiplier stat. Toggle casts are routed through castActiveAbility
 * to BloodShieldEventHandler.raise and drop, which own the shield state. The static getters turn
 * the raw stats into clamped numbers for the damage code, and return 0 for any stack that is not
 * this ring.
 */
package com.taldania.marrelics.items;

import com.taldania.marrelics.event.BloodShieldEventHandler;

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
 * The Blood Shield ring. Its toggled shield is raised and dropped by BloodShieldEventHandler; while
 * it is up, BloodMagicCompat pays a share of every hit with LP. Devour (level 5) refills LP on
 * kills.
 */
public class ShieldRingItem extends RelicItem implements ICurioItem {

    /**
     * Id used by the data builder, the cast filter and both getters.
     */
    public static final String ABILITY_BLOOD_SHIELD = "blood_shield";
    /** Read by BloodMagicCompat under this id; its "lp_multiplier" is the share of a kill's max health paid in LP. */
    public static final String ABILITY_DEVOUR = "devour";

    public ShieldRingItem() {
    }

    @Override
    public RelicData constructDefaultRelicData() {
        // absorption is seeded from 30 and 40 percent and gains 4 per upgrade. lp_cost is seeded
        // from 50 and 40 and its ADD of -2 makes each upgrade cheaper. Devour declares no active
        // cast, so it can never reach castActiveAbility. Its lp_multiplier is seeded from 0.4 and
        // 0.6 and gains 0.05 per upgrade. The ring uses the NETHER loot collection.
        return RelicData.builder()
                .abilities(AbilitiesData.builder()
                        .ability(AbilityData.builder(ABILITY_BLOOD_SHIELD)
                                .maxLevel(10)
                                .active(CastData.builder().type(CastType.TOGGLEABLE).build())
                                .icon((player, stack, ability) -> ability)
                                .stat(StatData.builder("absorption")
                                        .initialValue(30.0D, 40.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 4.0D)
                                        .formatValue(value -> MathUtils.round(value, 0))
                                        .build())
                                .stat(StatData.builder("lp_cost")
                                        .initialValue(50.0D, 40.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, -2.0D)
                                        .formatValue(value -> MathUtils.round(value, 0))
                                        .build())
                                .build())
                        .ability(AbilityData.builder(ABILITY_DEVOUR)
                                .requiredLevel(5)
                                .maxLevel(10)
                                .icon((player, stack, ability) -> ability)
                                .stat(StatData.builder("lp_multiplier")
                                        .initialValue(0.4D, 0.6D)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.05D)
                                        .formatValue(value -> MathUtils.round(value, 2))
                                        .build())
                                .build())
                        .build())
                .leveling(new LevelingData(100, 15, 100))
                .loot(LootData.builder()
                        .entry(LootCollections.NETHER)
                        .build())
                .build();
    }

    @Override
    public void castActiveAbility(ItemStack stack, Player player, String ability, CastType type, CastStage stage) {
        // Only blood_shield toggles reach the handler; devour and any other id return here.
        if (!ABILITY_BLOOD_SHIELD.equals(ability)) return;
        // When the player's level reports m_5776_, the cast stops before raise or drop.
        if (player.m_9236_().m_5776_()) return;
        // START raises the shield, END drops it, and any other stage is ignored.
        switch (stage) {
            case START -> BloodShieldEventHandler.raise(player);
            case END -> BloodShieldEventHandler.drop(player);
            default -> {
            }
        }
    }

    /** LP paid per point of damage the shield absorbs, never below 0. */
    public static int getLPCost(ItemStack stack) {
        // A stack that is not this ring costs nothing.
        if (stack.m_41720_() instanceof ShieldRingItem item) {
            // The stat is rounded to the nearest whole LP and floored at 0. For example, 37.6
            // gives 38, and a value pushed below zero gives 0 rather than a negative cost.
            return (int) Math.max(0L, Math.round(item.getAbilityValue(stack, ABILITY_BLOOD_SHIELD, "lp_cost")));
        }
        return 0;
    }

    /** Share of each hit the shield takes, as a fraction from 0 to 1. */
    public static float getAbsorptionPercent(ItemStack stack) {
        // A stack that is not this ring absorbs nothing.
        if (stack.m_41720_() instanceof ShieldRingItem item) {
            // The stat is stored as a percentage, so it is divided by 100: 45 becomes 0.45.
            double value = item.getAbilityValue(stack, ABILITY_BLOOD_SHIELD, "absorption") / 100.0D;
            // Clamped into 0 to 1 before narrowing to float, so 120 would give 1.0 and -5 would
            // give 0.0.
            return (float) Math.max(0.0D, Math.min(1.0D, value));
        }
        return 0.0F;
    }

    /**
     * The slot identifier must equal "ring" exactly, with case-sensitive matching; every other
     * Curios slot is refused.
     */
    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        // Only the "ring" curio slot accepts it.
        return "ring".equals(slotContext.identifier());
    }

    /**
     * Returning true lets Curios equip the ring directly when the item is used.
     */
    @Override
    public boolean canEquipFromUse(SlotContext slotContext, ItemStack stack) {
        return true;
    }
}
