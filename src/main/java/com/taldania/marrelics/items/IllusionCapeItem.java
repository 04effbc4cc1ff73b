/*
 * Declares a back-slot curio relic with four abilities, two of them cast, plus static per-stack
 * accessors for their stats. constructDefaultRelicData registers the abilities and stats under
 * string ids, most of them literals, and every accessor must pass back the same ability and stat
 * strings to getAbilityValue. castActiveAbility dispatches the illusion and false-reflection casts
 * to IllusionCapeEventHandler at the END stage, unless m_21023_ is true for
 * ModEffects.SHADOW_VOID. canEquip limits the item to the Curios slot whose identifier is "back",
 * and each accessor returns a fixed fallback when the stack holds some other item.
 */
package com.taldania.marrelics.items;

import com.taldania.marrelics.event.IllusionCapeEventHandler;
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
import it.hurts.sskirillss.relics.utils.MathUtils;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * Implements ICurioItem alongside RelicItem so that Curios consults canEquip and canEquipFromUse
 * for this item.
 */
public class IllusionCapeItem extends RelicItem implements ICurioItem {
    /**
     * Passed as the requiredLevel of the fracture ability.
     */
    public static final int FRACTURE_LEVEL = 10;
    /**
     * The only ability id held in a constant; illusion, immaterial and fracture are spelled as
     * literals in the builder, the dispatch and the accessors, so those spellings must be kept in
     * step by hand.
     */
    public static final String ABILITY_FALSE_REFLECTION = "false_reflection";
    /**
     * Unlock level of false reflection, the second active ability.
     */
    public static final int FALSE_REFLECTION_LEVEL = 15;
    public static final int DODGE_LEVEL = 5;

    // Maximum number of active echoes.
    public static final int MAX_ECHOES = 4;
    /**
     * At 20 ticks per second this is 160 ticks, eight seconds of echo life.
     */
    public static final int ECHO_LIFESPAN_TICKS = 8 * 20;
    /**
     * 80 ticks, four seconds, half the life of a first-generation echo.
     */
    public static final int ECHO_OF_ECHO_LIFESPAN_TICKS = 4 * 20;

    public IllusionCapeItem() {
        super();
    }

    @Override
    public RelicData constructDefaultRelicData() {
        // Illusion has no requiredLevel, while the others unlock at 5, FRACTURE_LEVEL and
        // FALSE_REFLECTION_LEVEL. Stats stored as multipliers are scaled by 100 for display, so a
        // vulnerability of 2.0 shows as 200 and an echo damage of 0.079 rounds to 8, while the
        // chance stats are shown as stored with one decimal. Both loot entries use the same 0.025F
        // value.
        return RelicData.builder()
                .abilities(AbilitiesData.builder()
                        .ability(AbilityData.builder("illusion")
                                .maxLevel(10)
                                .active(CastData.builder()
                                        .type(CastType.INSTANTANEOUS)
                                        .build())
                                .icon((player, stack, ability) -> ability)
                                .stat(StatData.builder("damage_multiplier")
                                        .initialValue(0.15D, 0.25D).upgradeModifier(UpgradeOperation.ADD, 0.035D)
                                        .formatValue(value -> MathUtils.round(value * 100, 0)).build())
                                .stat(StatData.builder("vulnerability")
                                        .initialValue(2.0D, 2.3D).upgradeModifier(UpgradeOperation.ADD, -0.1D)
                                        .formatValue(value -> MathUtils.round(value * 100, 0)).build())
                                .stat(StatData.builder("cooldown")
                                        .initialValue(90.0D, 75.0D).upgradeModifier(UpgradeOperation.ADD, -5.0D)
                                        .formatValue(value -> MathUtils.round(value, 0)).build())
                                .build())
                        .ability(AbilityData.builder("immaterial")
                                .requiredLevel(5)
                                .maxLevel(10)
                                .icon((player, stack, ability) -> ability)
                                .stat(StatData.builder("dodge_chance")
                                        .initialValue(10.0D, 20.0D).upgradeModifier(UpgradeOperation.ADD, 1.6667D)
                                        .formatValue(value -> MathUtils.round(value, 1)).build())
                                .build())
                        .ability(AbilityData.builder("fracture")
                                .requiredLevel(FRACTURE_LEVEL)
                                .maxLevel(10)
                                .icon((player, stack, ability) -> ability)
                                .stat(StatData.builder("fragility")
                                        .initialValue(7.6D, 7.0D).upgradeModifier(UpgradeOperation.ADD, -0.30D)
                                        .formatValue(value -> MathUtils.round(value * 100, 0)).build())
                                .stat(StatData.builder("echo_damage")
                                        .initialValue(0.079D, 0.08889D).upgradeModifier(UpgradeOperation.ADD, 0.011111D)
                                        .formatValue(value -> MathUtils.round(value * 100, 0)).build())
                                .stat(StatData.builder("echo_chance")
                                        .initialValue(2.2D, 2.4444D).upgradeModifier(UpgradeOperation.ADD, 0.5556D)
                                        .formatValue(value -> MathUtils.round(value, 1)).build())
                                .stat(StatData.builder("owner_echo_chance")
                                        .initialValue(7.5D, 8.3333D).upgradeModifier(UpgradeOperation.ADD, 1.6667D)
                                        .formatValue(value -> MathUtils.round(value, 1)).build())
                                .build())
                        .ability(AbilityData.builder(ABILITY_FALSE_REFLECTION)
                                .requiredLevel(FALSE_REFLECTION_LEVEL)
                                .maxLevel(10)
                                .active(CastData.builder()
                                        .type(CastType.INSTANTANEOUS)
                                        .build())
                                .icon((player, stack, ability) -> ability)
                                .stat(StatData.builder("disguise_duration")
                                        .initialValue(6.0D, 8.0D).upgradeModifier(UpgradeOperation.ADD, 0.45D)
                                        .formatValue(value -> MathUtils.round(value, 1)).build())
                                .stat(StatData.builder("disguise_cooldown")
                                        .initialValue(90.0D, 72.0D).upgradeModifier(UpgradeOperation.ADD, -2.4D)
                                        .formatValue(value -> MathUtils.round(value, 0)).build())
                                .build())
                        .build())
                .leveling(new LevelingData(100, 35, 100))
                .loot(LootData.builder()
                        .entry("minecraft:chests/ancient_city(_ice_box)?", 0.025F)
                        .entry("minecraft:chests/desert_pyramid", 0.025F)
                        .build())
                .build();
    }

    /**
     * Both active abilities are routed here; only the END stage acts, and an id that is neither
     * illusion nor ABILITY_FALSE_REFLECTION does nothing.
     */
    @Override
    public void castActiveAbility(ItemStack stack, Player player, String ability, CastType type, CastStage stage) {
        // Checked before the stage, so while m_21023_ is true for ModEffects.SHADOW_VOID no stage
        // of either cast reaches the handler.
        if (player.m_21023_(ModEffects.SHADOW_VOID.get())) return;
        if (stage != CastStage.END) return;

        // Compared as a literal, so it must match the id passed to AbilityData.builder for
        // illusion.
        if (ability.equals("illusion")) {
            IllusionCapeEventHandler.spawnIllusion(stack, player);
        } else if (ability.equals(ABILITY_FALSE_REFLECTION)) {
            IllusionCapeEventHandler.castFalseReflection(stack, player);
        }
    }

    public static double getDisguiseDuration(ItemStack stack) {
        if (stack.m_41720_() instanceof IllusionCapeItem illusionCapeItem) {
            return illusionCapeItem.getAbilityValue(stack, ABILITY_FALSE_REFLECTION, "disguise_duration");
        }

        // Fallback for other items is 7.0, between the ability's initial bounds of 6.0 and 8.0.
        return 7.0;
    }

    public static double getDisguiseCooldown(ItemStack stack) {
        if (stack.m_41720_() instanceof IllusionCapeItem illusionCapeItem) {
            return illusionCapeItem.getAbilityValue(stack, ABILITY_FALSE_REFLECTION, "disguise_cooldown");
        }

        // Fallback 81.0 likewise lies between the initial bounds 90.0 and 72.0.
        return 81.0;
    }

    public static double getDamageMultiplier(ItemStack stack) {
        if (stack.m_41720_() instanceof IllusionCapeItem illusionCapeItem) {
            return illusionCapeItem.getAbilityValue(stack, "illusion", "damage_multiplier");
        }

        // The three illusion accessors use fallbacks of 0.5, 3.0 and 60.0 for any stack that is
        // not an IllusionCapeItem.
        return 0.5;
    }

    public static double getVulnerability(ItemStack stack) {
        if (stack.m_41720_() instanceof IllusionCapeItem illusionCapeItem) {
            return illusionCapeItem.getAbilityValue(stack, "illusion", "vulnerability");
        }

        return 3.0;
    }

    public static double getCooldown(ItemStack stack) {
        if (stack.m_41720_() instanceof IllusionCapeItem illusionCapeItem) {
            return illusionCapeItem.getAbilityValue(stack, "illusion", "cooldown");
        }

        return 60.0;
    }

    public static double getDodgeChance(ItemStack stack) {
        if (stack.m_41720_() instanceof IllusionCapeItem illusionCapeItem) {
            // dodge_chance is kept on the scale of its initial bounds, 10.0 to 20.0, not as a
            // fraction; its formatter does not multiply by 100.
            return illusionCapeItem.getAbilityValue(stack, "immaterial", "dodge_chance");
        }

        return 10.0;
    }

    public static double getEchoFragility(ItemStack stack) {
        if (stack.m_41720_() instanceof IllusionCapeItem illusionCapeItem) {
            // Fracture stats are read under the literal "fracture" id, registered with
            // requiredLevel FRACTURE_LEVEL.
            return illusionCapeItem.getAbilityValue(stack, "fracture", "fragility");
        }

        return 7.0;
    }

    public static double getEchoDamageMultiplier(ItemStack stack) {
        if (stack.m_41720_() instanceof IllusionCapeItem illusionCapeItem) {
            return illusionCapeItem.getAbilityValue(stack, "fracture", "echo_damage");
        }

        // Fallback 0.1 for other items; the stat itself starts between 0.079 and 0.08889.
        return 0.1;
    }

    public static double getEchoChance(ItemStack stack) {
        if (stack.m_41720_() instanceof IllusionCapeItem illusionCapeItem) {
            return illusionCapeItem.getAbilityValue(stack, "fracture", "echo_chance");
        }

        // Both echo-chance accessors return 0.0 for any other item.
        return 0.0;
    }

    public static double getOwnerEchoChance(ItemStack stack) {
        if (stack.m_41720_() instanceof IllusionCapeItem illusionCapeItem) {
            return illusionCapeItem.getAbilityValue(stack, "fracture", "owner_echo_chance");
        }

        return 0.0;
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        // Only the slot whose identifier is exactly "back" accepts the item; String.equals is
        // case-sensitive.
        return slotContext.identifier().equals("back");
    }

    @Override
    public boolean canEquipFromUse(SlotContext slotContext, ItemStack stack) {
        // Returning true allows equipping by use, while the slot it may go into is still limited
        // by canEquip.
        return true;
    }
}
