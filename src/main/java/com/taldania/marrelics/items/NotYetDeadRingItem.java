/*
 * Defines a ring relic with three abilities: an instantly cast dash with distance, rewind and
 * cooldown stats, a falling fist passive with chance and stun stats open from relic level 0, and a
 * still falling dodge passive unlocked at level 5. The active cast passes through a chain of
 * guards before handing the dash to NotYetDeadRingEventHandler.castDash. Static accessors read
 * each stat from any stack and return a fallback inside that stat's initial range when the stack's
 * item is not this ring. Two checks report whether the passives are usable. Curios equips it only
 * in the ring slot.
 */
package com.taldania.marrelics.items;

import com.taldania.marrelics.event.NotYetDeadRingEventHandler;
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

public class NotYetDeadRingItem extends RelicItem implements ICurioItem {

    /** Ability ids. */
    public static final String ABILITY_NOT_FALLEN_YET   = "not_fallen_yet";
    public static final String ABILITY_FALLING_FIST     = "falling_fist";
    public static final String ABILITY_STILL_FALLING    = "still_falling";

    /** Relic levels required to unlock the passive abilities. */
    public static final int FALLING_FIST_LEVEL  = 0;
    /**
     * These levels feed requiredLevel in the ability data below, so a value of 0 leaves the fist
     * passive open from the start.
     */
    public static final int STILL_FALLING_LEVEL = 5;

    public static final int DASH_TICKS = 10;

    public static final int MAX_FIST_CHAIN = 3;

    @Override
    public RelicData constructDefaultRelicData() {
        // Cooldown starts between 25 and 27 and each upgrade adds -1.0, so ten upgrades lower a
        // start of 26 to 16. Distance rises 0.3 per upgrade (4.5 to 7.5) and rewind rises 0.06
        // (2.0 to 2.6). Dodge chance gains 1.0 per level, taking 8–10 to 18–20.
        return RelicData.builder()
                .abilities(AbilitiesData.builder()
                        .ability(AbilityData.builder(ABILITY_NOT_FALLEN_YET)
                                .maxLevel(10)
                                .active(CastData.builder()
                                        .type(CastType.INSTANTANEOUS)
                                        .build())
                                .icon((player, stack, ability) -> ability)
                                .stat(StatData.builder("distance")
                                        .initialValue(4.5, 5.0)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.3)
                                        .formatValue(v -> MathUtils.round(v, 1))
                                        .build())
                                .stat(StatData.builder("rewind")
                                        .initialValue(2.0, 2.4)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.06)
                                        .formatValue(v -> MathUtils.round(v, 1))
                                        .build())
                                .stat(StatData.builder("cooldown")
                                        .initialValue(27.0, 25.0)
                                        .upgradeModifier(UpgradeOperation.ADD, -1.0)
                                        .formatValue(v -> MathUtils.round(v, 0))
                                        .build())
                                .build())
                        .ability(AbilityData.builder(ABILITY_FALLING_FIST)
                                .requiredLevel(FALLING_FIST_LEVEL)
                                .maxLevel(10)
                                .icon((player, stack, ability) -> ability)
                                .stat(StatData.builder("chance")
                                        .initialValue(12.0, 15.0)
                                        .upgradeModifier(UpgradeOperation.ADD, 1.5)
                                        .formatValue(v -> MathUtils.round(v, 1))
                                        .build())
                                .stat(StatData.builder("stun")
                                        .initialValue(0.3, 0.4)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.03)
                                        .formatValue(v -> MathUtils.round(v, 2))
                                        .build())
                                .build())
                        .ability(AbilityData.builder(ABILITY_STILL_FALLING)
                                .requiredLevel(STILL_FALLING_LEVEL)
                                .maxLevel(10)
                                .icon((player, stack, ability) -> ability)
                                .stat(StatData.builder("dodge_chance")
                                        .initialValue(8.0, 10.0)
                                        .upgradeModifier(UpgradeOperation.ADD, 1.0)
                                        .formatValue(v -> MathUtils.round(v, 1))
                                        .build())
                                .build())
                        .build())
                .leveling(new LevelingData(100, 20, 100))
                .loot(LootData.builder()
                        .entry("minecraft:chests/end_city_treasure", 0.03F)
                        .entry("minecraft:chests/ancient_city", 0.02F)
                        .entry("minecraft:chests/stronghold_library", 0.02F)
                        .build())
                .build();
    }

    // Active cast: triggers the dash on the server at the end stage.
    @Override
    public void castActiveAbility(ItemStack stack, Player player, String ability,
                                  CastType castType, CastStage stage) {
        // The guards run in order and each one returns silently; an active SHADOW_VOID effect
        // blocks the cast before the stage or side is even checked.
        if (player.m_21023_(ModEffects.SHADOW_VOID.get())) {
            return;
        }

        // Only the END stage proceeds, so the dash is not triggered at other cast stages.
        if (stage != CastStage.END) {
            return;
        }

        // When m_5776_ of the player's m_9236_ is true the cast stops, so castDash is reached only
        // when it is false.
        if (player.m_9236_().m_5776_()) {
            return;
        }

        // The ability id is compared last, so any other ability routed here does nothing.
        if (!ABILITY_NOT_FALLEN_YET.equals(ability)) {
            return;
        }

        // All guards have passed; the handler receives the stack and the player and performs the
        // dash.
        NotYetDeadRingEventHandler.castDash(stack, player);
    }

    // ---------- Value accessors ----------

    private static double value(ItemStack stack, String ability, String stat, double fallback) {
        // Shared by every accessor: when the stack's m_41720_ result is a NotYetDeadRingItem the
        // stat comes from its ability data, otherwise the caller's fallback is returned unchanged.
        if (stack.m_41720_() instanceof NotYetDeadRingItem item) {
            return item.getAbilityValue(stack, ability, stat);
        }
        return fallback;
    }

    public static double getDashDistance(ItemStack stack) {
        // The fallback of 5.0 is the upper initial bound of distance.
        return value(stack, ABILITY_NOT_FALLEN_YET, "distance", 5.0);
    }

    public static double getRewindSeconds(ItemStack stack) {
        // The fallback of 2.2 is the midpoint of the 2.0 to 2.4 rewind range.
        return value(stack, ABILITY_NOT_FALLEN_YET, "rewind", 2.2);
    }

    public static double getDashCooldown(ItemStack stack) {
        // The fallback of 25.0 is the lower initial cooldown bound; upgrades subtract from the
        // stored value, so a leveled ring can return less than this.
        return value(stack, ABILITY_NOT_FALLEN_YET, "cooldown", 25.0);
    }

    public static double getFistChance(ItemStack stack) {
        // The fallback of 13.0 lies inside the 12 to 15 initial chance range.
        return value(stack, ABILITY_FALLING_FIST, "chance", 13.0);
    }

    public static double getFistStun(ItemStack stack) {
        // The fallback of 0.35 is the midpoint of the 0.3 to 0.4 stun range.
        return value(stack, ABILITY_FALLING_FIST, "stun", 0.35);
    }

    public static double getDodgeChance(ItemStack stack) {
        // The fallback of 9.0 is the midpoint of the 8 to 10 dodge range.
        return value(stack, ABILITY_STILL_FALLING, "dodge_chance", 9.0);
    }

    public static boolean hasFallingFist(ItemStack stack) {
        // The && short-circuits, so canUseAbility is called only on a matching ring and any other
        // stack gives false; any level gate comes from canUseAbility together with the required
        // levels set above.
        return stack.m_41720_() instanceof NotYetDeadRingItem item
                && item.canUseAbility(stack, ABILITY_FALLING_FIST);
    }

    public static boolean hasStillFalling(ItemStack stack) {
        return stack.m_41720_() instanceof NotYetDeadRingItem item
                && item.canUseAbility(stack, ABILITY_STILL_FALLING);
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        // The Curios slot identifier must equal "ring" exactly, so every other slot refuses the
        // ring, while canEquipFromUse below returns true in every case.
        return "ring".equals(slotContext.identifier());
    }

    @Override
    public boolean canEquipFromUse(SlotContext slotContext, ItemStack stack) {
        return true;
    }
}
