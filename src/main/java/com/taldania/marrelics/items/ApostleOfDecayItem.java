package com.taldania.marrelics.items;

import com.taldania.marrelics.event.ApostleOfDecayEventHandler;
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

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * Curio relic with a decay aura: a share of every nearby enemy's max health as true damage each
 * second, Hex Rot cutting enemy heals, and, from level 10, Communion turning the wearer's own
 * healing into a burst. ApostleOfDecayEventHandler (and IronSpellsCompat when Iron's Spellbooks is
 * loaded) does the work; this class declares the stats and hands them out.
 */
public class ApostleOfDecayItem extends RelicItem implements ICurioItem {

    /**
     * These ids key both the relic data and the getters below. Renaming one here without the other
     * makes the lookups miss.
     */
    public static final String ABILITY_DECAY = "decay";
    public static final String ABILITY_HEX_ROT = "hex_rot";
    public static final String ABILITY_COMMUNION = "communion";

    /**
     * Player flag read by ApostleOfDecayEventHandler.isAuraRunning and IronSpellsCompat: with Iron's
     * Spellbooks the aura runs, and drains mana, only while it is set.
     */
    public static final String TAG_ACTIVE = "apostle_decay_active";

    /** Hex Rot never cuts a heal by more than this fraction. */
    public static final double MAX_HEALING_REDUCTION = 0.90;

    public ApostleOfDecayItem() {
    }

    /**
     * Each upgrade adds 0.15 to damage_percent and 0.3 to radius, and takes 0.2 from mana_cost.
     * The mana getter clamps at 0, so enough upgrades can never make the cost negative.
     */
    @Override
    public RelicData constructDefaultRelicData() {
        // Percent stats are stored as percentages and turned into fractions by the getters.
        return RelicData.builder()
                .abilities(AbilitiesData.builder()
                        .ability(AbilityData.builder(ABILITY_DECAY)
                                .maxLevel(10)
                                .active(CastData.builder()
                                        .type(CastType.INSTANTANEOUS)
                                        .build())
                                .icon((player, stack, ability) -> ability)
                                .stat(StatData.builder("damage_percent")
                                        .initialValue(1.0D, 1.5D)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.15D)
                                        .formatValue(value -> MathUtils.round(value, 2))
                                        .build())
                                .stat(StatData.builder("radius")
                                        .initialValue(4.0D, 5.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.3D)
                                        .formatValue(value -> MathUtils.round(value, 1))
                                        .build())
                                .stat(StatData.builder("mana_cost")
                                        .initialValue(5.0D, 4.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, -0.2D)
                                        .formatValue(value -> MathUtils.round(value, 1))
                                        .build())
                                .build())
                        .ability(AbilityData.builder(ABILITY_HEX_ROT)
                                .requiredLevel(5)
                                .maxLevel(10)
                                .icon((player, stack, ability) -> ability)
                                .stat(StatData.builder("healing_reduction")
                                        .initialValue(20.0D, 30.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 3.0D)
                                        .formatValue(value -> MathUtils.round(value, 0))
                                        .build())
                                .build())
                        .ability(AbilityData.builder(ABILITY_COMMUNION)
                                .requiredLevel(10)
                                .maxLevel(10)
                                .icon((player, stack, ability) -> ability)
                                .stat(StatData.builder("heal_conversion")
                                        .initialValue(20.0D, 30.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 3.0D)
                                        .formatValue(value -> MathUtils.round(value, 0))
                                        .build())
                                .build())
                        .build())
                .leveling(new LevelingData(100, 20, 100))
                .loot(LootData.builder()
                        .entry(LootCollections.SCULK)
                        .build())
                .build();
    }

    /**
     * The cast switches the aura flag and tells clients; without Iron's Spellbooks the aura runs
     * regardless of the flag, so the switch only matters where the aura costs mana.
     */
    @Override
    public void castActiveAbility(ItemStack stack, Player player, String ability, CastType type, CastStage stage) {
        // Under Shadow Void the cast changes nothing, and the aura keeps whatever state it had.
        if (player.m_21023_(ModEffects.SHADOW_VOID.get())) return;
        if (!ABILITY_DECAY.equals(ability)) return;
        // Only the END stage flips the flag, so one cast flips it once.
        if (stage != CastStage.END) return;
        if (player.m_9236_().m_5776_()) return;

        CompoundTag data = player.getPersistentData();
        data.m_128379_(TAG_ACTIVE, !data.m_128471_(TAG_ACTIVE));
        // Runs after the flip, so clients get the new state.
        ApostleOfDecayEventHandler.syncAura(player);
    }

    /** Fraction of each target's max health dealt per one-second pulse; 1.5 percent gives 0.015. */
    public static double getDamagePercent(ItemStack stack) {
        // Any other item, an empty stack included, yields 0.
        if (stack.m_41720_() instanceof ApostleOfDecayItem item) {
            // Never below 0, whatever the stat holds.
            return Math.max(0.0D, item.getAbilityValue(stack, ABILITY_DECAY, "damage_percent") / 100.0D);
        }
        return 0.0D;
    }

    /** Aura radius in blocks. */
    public static double getRadius(ItemStack stack) {
        if (stack.m_41720_() instanceof ApostleOfDecayItem item) {
            return Math.max(0.0D, item.getAbilityValue(stack, ABILITY_DECAY, "radius"));
        }
        return 0.0D;
    }

    /** Iron's Spellbooks mana spent per second while the aura is switched on. */
    public static double getManaCostPerSec(ItemStack stack) {
        if (stack.m_41720_() instanceof ApostleOfDecayItem item) {
            return Math.max(0.0D, item.getAbilityValue(stack, ABILITY_DECAY, "mana_cost"));
        }
        return 0.0D;
    }

    /**
     * Fraction cut from an enemy's heal, 0 while Hex Rot is locked and at most
     * MAX_HEALING_REDUCTION.
     */
    public static double getHealingReduction(ItemStack stack) {
        if (stack.m_41720_() instanceof ApostleOfDecayItem item) {
            // A locked Hex Rot reports 0 even when the stat holds a value.
            if (!item.canUseAbility(stack, ABILITY_HEX_ROT)) return 0.0D;
            double value = item.getAbilityValue(stack, ABILITY_HEX_ROT, "healing_reduction") / 100.0D;
            // Capped at 0.90. A stat of 96 gives 0.90, while 45 gives 0.45.
            return Math.max(0.0D, Math.min(value, MAX_HEALING_REDUCTION));
        }
        return 0.0D;
    }

    /** Fraction of the wearer's restored health added to the Communion pool; 0 while locked. */
    public static double getHealConversion(ItemStack stack) {
        if (stack.m_41720_() instanceof ApostleOfDecayItem item) {
            // Communion unlocks at relic level 10; before that the wearer's healing adds nothing
            // to the pool.
            if (!item.canUseAbility(stack, ABILITY_COMMUNION)) return 0.0D;
            return Math.max(0.0D, item.getAbilityValue(stack, ABILITY_COMMUNION, "heal_conversion") / 100.0D);
        }
        return 0.0D;
    }

    @Override
    public boolean canEquipFromUse(SlotContext slotContext, ItemStack stack) {
        // Lets a right-click equip the relic straight into a curio slot.
        return true;
    }
}
