/*
 * Declares the grimoire relic's three abilities with their stat ranges, and offers static getters
 * that turn those stats into clamped seconds, fractions and LP amounts for the event code.
 * castActiveAbility is the entry point for both casts. Blood Sentence goes straight to
 * BloodGrimoireEventHandler. Crimson Convergence starts here: it writes an active flag, an end
 * time and a cleared LP marker into the player's persistent data, then puts the ability on
 * cooldown. Every stat getter goes through value(), so a stack of another item or a non-finite
 * stat yields a hard-coded fallback.
 */
package com.taldania.marrelics.items;

import com.taldania.marrelics.event.BloodGrimoireEventHandler;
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
import net.minecraftforge.fml.ModList;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * Curio grimoire with three abilities: Blood School (with Iron's Spellbooks, blood spells hit
 * harder and, with Blood Magic, LP refills mana), Crimson Convergence (a zone that burns enemies
 * and mends allies, paid in LP; needs both mods) and Blood Sentence (a read inscription, run by
 * BloodGrimoireEventHandler). Sentenced kills seal the page, kept as a counter on the stack.
 */
public class BloodGrimoireItem extends RelicItem implements ICurioItem {

    /**
     * These ids key the ability definitions below and every stat lookup and cooldown call, so
     * renaming one means changing every use.
     */
    public static final String ABILITY_BLOOD_SCHOOL = "blood_school";
    public static final String ABILITY_CONVERGENCE = "crimson_convergence";
    /** Also the cooldown key BloodGrimoireEventHandler sets after a reading. */
    public static final String ABILITY_SENTENCE = "bloodsentence";

    /** Stack key of the seal counter. */
    private static final String TAG_SEALS = "grimoire_seals";
    /** A page holds this many seals; BloodGrimoireEventHandler names the same number. */
    public static final int MAX_SEALS = 13;

    public BloodGrimoireItem() {
    }

    @Override
    public RelicData constructDefaultRelicData() {
        // Each stat gets a starting range through initialValue and a per-upgrade step. The LP and
        // cooldown stats step downward, so Convergence's cooldown loses 3 seconds and its LP cost
        // 200 with each upgrade. formatValue only sets how many decimals the shown value keeps.
        // Blood School has no active cast, so it acts only through the static getters below. Blood
        // Sentence stays locked until relic level 5.
        return RelicData.builder()
                .abilities(AbilitiesData.builder()
                        .ability(AbilityData.builder(ABILITY_BLOOD_SCHOOL)
                                .maxLevel(10)
                                .icon((player, stack, ability) -> ability)
                                .stat(StatData.builder("blood_damage_bonus")
                                        .initialValue(10.0D, 15.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 2.0D)
                                        .formatValue(value -> MathUtils.round(value, 0))
                                        .build())
                                .stat(StatData.builder("lp_conversion")
                                        .initialValue(40.0D, 30.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, -2.0D)
                                        .formatValue(value -> MathUtils.round(value, 0))
                                        .build())
                                .build())
                        .ability(AbilityData.builder(ABILITY_CONVERGENCE)
                                .maxLevel(10)
                                .active(CastData.builder()
                                        .type(CastType.INSTANTANEOUS)
                                        .build())
                                .icon((player, stack, ability) -> ability)
                                .stat(StatData.builder("radius")
                                        .initialValue(5.0D, 6.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.3D)
                                        .formatValue(value -> MathUtils.round(value, 1))
                                        .build())
                                .stat(StatData.builder("damage_percent")
                                        .initialValue(2.0D, 3.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.25D)
                                        .formatValue(value -> MathUtils.round(value, 2))
                                        .build())
                                .stat(StatData.builder("duration")
                                        .initialValue(8.0D, 10.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.5D)
                                        .formatValue(value -> MathUtils.round(value, 1))
                                        .build())
                                .stat(StatData.builder("lp_cost")
                                        .initialValue(5000.0D, 4000.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, -200.0D)
                                        .formatValue(value -> MathUtils.round(value, 0))
                                        .build())
                                .stat(StatData.builder("cooldown")
                                        .initialValue(90.0D, 75.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, -3.0D)
                                        .formatValue(value -> MathUtils.round(value, 0))
                                        .build())
                                .build())
                        .ability(AbilityData.builder(ABILITY_SENTENCE)
                                .requiredLevel(5)
                                .maxLevel(10)
                                .active(CastData.builder()
                                        .type(CastType.INSTANTANEOUS)
                                        .build())
                                .icon((player, stack, ability) -> ability)
                                .stat(StatData.builder("duration")
                                        .initialValue(8.0D, 10.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.5D)
                                        .formatValue(value -> MathUtils.round(value, 1))
                                        .build())
                                .stat(StatData.builder("damage_bonus")
                                        .initialValue(15.0D, 20.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 2.0D)
                                        .formatValue(value -> MathUtils.round(value, 0))
                                        .build())
                                .stat(StatData.builder("drain")
                                        .initialValue(0.5D, 1.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, 0.1D)
                                        .formatValue(value -> MathUtils.round(value, 2))
                                        .build())
                                .stat(StatData.builder("cooldown")
                                        .initialValue(60.0D, 50.0D)
                                        .upgradeModifier(UpgradeOperation.ADD, -2.5D)
                                        .formatValue(value -> MathUtils.round(value, 0))
                                        .build())
                                .build())
                        .build())
                .leveling(new LevelingData(100, 15, 100))
                .loot(LootData.builder()
                        .entry(LootCollections.ANTHROPOGENIC)
                        .build())
                .build();
    }

    /**
     * Acts once per cast, at CastStage.END. It returns first under Shadow Void, so a sealed wearer
     * spends neither LP nor cooldown. The third check returns whenever m_5776_ is true for the
     * player's level, so the writes below happen only where it is false.
     */
    @Override
    public void castActiveAbility(ItemStack stack, Player player, String ability, CastType type, CastStage stage) {
        if (player.m_21023_(ModEffects.SHADOW_VOID.get())) return;
        if (stage != CastStage.END) return;
        if (player.m_9236_().m_5776_()) return;

        if (ABILITY_SENTENCE.equals(ability)) {
            // The handler checks the target, pays the page and sets the cooldown once the
            // reading is done.
            BloodGrimoireEventHandler.castBloodSentence(stack, player);
            return;
        }

        if (ABILITY_CONVERGENCE.equals(ability)) {
            // BloodMagicCompat runs the zone, and only with both mods present; without them the
            // flag would never be cleared.
            if (!ModList.get().isLoaded("bloodmagic") || !ModList.get().isLoaded("irons_spellbooks")) return;
            CompoundTag data = player.getPersistentData();
            // A second cast while the zone is still flagged is ignored outright: no new end time
            // and no fresh cooldown.
            if (data.m_128471_("grimoireactive")) return;
            data.m_128379_("grimoireactive", true);
            // The end time is the level's counter from m_46467_ plus the duration in ticks. For
            // example, 8.5 seconds gives 170 ticks, and the long cast drops any fraction of a
            // tick.
            data.m_128356_("grimoireendtime",
                    player.m_9236_().m_46467_() + (long) (getConvergenceDuration(stack) * 20.0D));
            // Cleared so the LP is charged on the zone's first tick.
            data.m_128473_("grimoirelpspent");
            // The cooldown starts at cast time, not when the zone ends, so a 90-second cooldown
            // (1800 ticks) overlaps the zone's own duration.
            addAbilityCooldown(stack, ABILITY_CONVERGENCE, (int) (getConvergenceCooldown(stack) * 20.0D));
        }
    }

    /**
     * Shared lookup behind every getter. A stack holding another item returns the fallback without
     * reading relic data, and a NaN or infinite stat is also replaced by the fallback, so callers
     * always get a finite number.
     */
    private static double value(ItemStack stack, String ability, String stat, double fallback) {
        if (!(stack.m_41720_() instanceof BloodGrimoireItem item)) return fallback;
        double v = item.getAbilityValue(stack, ability, stat);
        return Double.isFinite(v) ? v : fallback;
    }

    /** Whether Blood Sentence may be cast now (unlocked at level 5 and off cooldown). */
    public static boolean hasBloodSentence(ItemStack stack) {
        return stack.m_41720_() instanceof BloodGrimoireItem item && item.canUseAbility(stack, ABILITY_SENTENCE);
    }

    /** Seconds the inscription lasts. */
    public static double getSentenceDuration(ItemStack stack) {
        // Floored at 0 so a bad stat cannot give a negative duration; the fallback 8 matches the
        // bottom of the stat's starting range.
        return Math.max(0.0D, value(stack, ABILITY_SENTENCE, "duration", 8.0D));
    }

    /** Extra damage the inscribed target takes, as a fraction; 20 percent gives 0.2. */
    public static double getSentenceDamageBonus(ItemStack stack) {
        return Math.max(0.0D, value(stack, ABILITY_SENTENCE, "damage_bonus", 15.0D) / 100.0D);
    }

    /** Fraction of the target's max health drained every 20 ticks. */
    public static double getSentenceDrain(ItemStack stack) {
        // The stat is in percent: 0.5 becomes 0.005, so a target with 200 max health loses 1
        // health every 20 ticks.
        return Math.max(0.0D, value(stack, ABILITY_SENTENCE, "drain", 0.5D) / 100.0D);
    }

    /** Blood Sentence cooldown in seconds. */
    public static double getSentenceCooldown(ItemStack stack) {
        return Math.max(0.0D, value(stack, ABILITY_SENTENCE, "cooldown", 60.0D));
    }

    /**
     * Reads the counter from the stack's tag; a stack with no tag counts as 0 seals and is not
     * given one.
     */
    public static int getSeals(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? 0 : tag.m_128451_(TAG_SEALS);
    }

    /** Adds one seal unless the page is full, and returns the count after. */
    public static int addSeal(ItemStack stack) {
        // Clamped to MAX_SEALS before writing, so 12 becomes 13, and a full page stays at 13
        // however many kills follow.
        int seals = Math.min(MAX_SEALS, getSeals(stack) + 1);
        stack.m_41784_().m_128405_(TAG_SEALS, seals);
        return seals;
    }

    /** Extra damage of blood-school spells, as a fraction. */
    public static double getBloodDamageBonus(ItemStack stack) {
        // Percent to fraction: a stat of 14 gives 0.14.
        return Math.max(0.0D, value(stack, ABILITY_BLOOD_SCHOOL, "blood_damage_bonus", 10.0D) / 100.0D);
    }

    /** LP paid per point of mana restored by the passive channel. */
    public static int getLPConversion(ItemStack stack) {
        // Rounded to the nearest whole LP per mana point: 37.6 gives 38 and 37.4 gives 37.
        return (int) Math.round(value(stack, ABILITY_BLOOD_SCHOOL, "lp_conversion", 40.0D));
    }

    /** LP paid once when Crimson Convergence starts. */
    public static int getLPCost(ItemStack stack) {
        // Math.round yields a long, which is floored at 0 before the int cast; a stat of 4600.4
        // costs 4600 LP.
        return (int) Math.max(0L, Math.round(value(stack, ABILITY_CONVERGENCE, "lp_cost", 5000.0D)));
    }

    /** Crimson Convergence radius in blocks. */
    public static double getRadius(ItemStack stack) {
        return Math.max(0.0D, value(stack, ABILITY_CONVERGENCE, "radius", 5.0D));
    }

    /** Fraction of a hostile's max health burned by each Convergence pulse. */
    public static double getDamagePercent(ItemStack stack) {
        // Percent to fraction: 2.5 gives 0.025, so a hostile with 40 max health takes 1 damage per
        // pulse.
        return Math.max(0.0D, value(stack, ABILITY_CONVERGENCE, "damage_percent", 2.0D) / 100.0D);
    }

    /**
     * In seconds; castActiveAbility multiplies this by 20 to get the zone's end tick.
     */
    public static double getConvergenceDuration(ItemStack stack) {
        return Math.max(0.0D, value(stack, ABILITY_CONVERGENCE, "duration", 8.0D));
    }

    public static double getConvergenceCooldown(ItemStack stack) {
        // In seconds; castActiveAbility turns this into ticks for addAbilityCooldown.
        return Math.max(0.0D, value(stack, ABILITY_CONVERGENCE, "cooldown", 90.0D));
    }

    /**
     * Always true, so using the grimoire may equip it into a curio slot with no further condition.
     */
    @Override
    public boolean canEquipFromUse(SlotContext slotContext, ItemStack stack) {
        return true;
    }
}
