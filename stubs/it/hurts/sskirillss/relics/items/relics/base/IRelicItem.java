// Stand-in for Relics (not served here): only the members this mod calls.
package it.hurts.sskirillss.relics.items.relics.base;

import it.hurts.sskirillss.relics.items.relics.base.data.RelicData;
import it.hurts.sskirillss.relics.items.relics.base.data.cast.misc.CastStage;
import it.hurts.sskirillss.relics.items.relics.base.data.cast.misc.CastType;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.AbilitiesData;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.AbilityData;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.LevelingData;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.StatData;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * A relic: an item with leveled abilities. Its state lives in the stack's NBT, under "relic":
 * {@code level} and {@code experience} (experience gathered towards the next level), and
 * {@code abilities.<ability>}: {@code points}, {@code cooldown} (ticks left), {@code ticking}
 * (a toggled ability is on) and {@code stats.<stat>} (the initial value rolled once for the stack).
 */
public interface IRelicItem {

    /** The relic's abilities, leveling and loot, built once per item. */
    RelicData constructDefaultRelicData();

    /** The relic's data (built on first use and kept; its loot can be replaced). */
    RelicData getRelicData();

    default AbilitiesData getAbilitiesData() {
        RelicData data = getRelicData();
        return data == null ? null : data.getAbilities();
    }

    /** Called when a player casts one of the relic's active abilities; relics override it. */
    default void castActiveAbility(ItemStack stack, Player player, String ability, CastType type, CastStage stage) {
    }

    // ---------- leveling ----------

    default int getLevel(ItemStack stack) {
        return read(stack).m_128451_("level");
    }

    /** The experience gathered towards the next level. */
    default int getExperience(ItemStack stack) {
        return read(stack).m_128451_("experience");
    }

    /**
     * The experience it takes to go from level {@code from} up to level {@code to} (the leveling
     * curve addExperience follows; SunpiercerItem overrides it).
     */
    default int getExperienceBetweenLevels(int from, int to) {
        LevelingData leveling = getRelicData().getLeveling();
        int total = 0;
        for (int level = from; level < to; level++) {
            total += leveling.initialCost() + leveling.step() * level;
        }
        return total;
    }

    /**
     * Adds experience, levelling up while it covers the next level's cost, up to the max level.
     * False when nothing was added (no experience, or the relic is at its max level).
     */
    default boolean addExperience(LivingEntity entity, ItemStack stack, int experience) {
        LevelingData leveling = getRelicData().getLeveling();
        int maxLevel = leveling == null ? 0 : leveling.maxLevel();
        int level = getLevel(stack);
        if (experience <= 0 || stack.m_41619_() || level >= maxLevel) return false;
        int total = getExperience(stack) + experience;
        while (level < maxLevel) {
            int cost = getExperienceBetweenLevels(level, level + 1);
            if (total < cost) break;
            total -= cost;
            level++;
        }
        CompoundTag relic = write(stack);
        relic.m_128405_("level", level);
        relic.m_128405_("experience", level >= maxLevel ? 0 : total);
        return true;
    }

    /** Gives the relic experience earned by its wearer. */
    default void spreadExperience(LivingEntity entity, ItemStack stack, int experience) {
        addExperience(entity, stack, experience);
    }

    // host: sets the relic's level (clamped to 0..max level) and clears the experience towards the next.
    default void setLevel(ItemStack stack, int level) {
        LevelingData leveling = getRelicData().getLeveling();
        int maxLevel = leveling == null ? 0 : leveling.maxLevel();
        CompoundTag relic = write(stack);
        relic.m_128405_("level", Math.max(0, Math.min(level, maxLevel)));
        relic.m_128405_("experience", 0);
    }

    // ---------- abilities ----------

    default int getAbilityPoints(ItemStack stack, String ability) {
        return readAbility(stack, ability).m_128451_("points");
    }

    // host: puts points into an ability (clamped to 0..the ability's max level), as upgrading it would.
    default void setAbilityPoints(ItemStack stack, String ability, int points) {
        AbilityData data = getAbilitiesData().getAbilities().get(ability);
        int max = data == null ? 0 : data.maxLevel();
        writeAbility(stack, ability).m_128405_("points", Math.max(0, Math.min(points, max)));
    }

    /**
     * The stat's value on this stack: its initial value (rolled between the stat's bounds the first
     * time it is read, then kept in the stack) upgraded by the ability's points. 0 for an unknown
     * ability or stat.
     */
    default double getAbilityValue(ItemStack stack, String ability, String stat) {
        AbilityData data = getAbilitiesData().getAbilities().get(ability);
        StatData statData = data == null ? null : data.stats().get(stat);
        if (statData == null) return 0.0D;
        double initial;
        CompoundTag rolled = readAbility(stack, ability).m_128469_("stats");
        if (rolled.m_128441_(stat)) {
            initial = rolled.m_128459_(stat);
        } else {
            double min = statData.initialMin();
            double max = statData.initialMax();
            initial = min == max ? min : min + ThreadLocalRandom.current().nextDouble() * (max - min);
            if (!stack.m_41619_()) {
                CompoundTag stats = child(writeAbility(stack, ability), "stats");
                stats.m_128347_(stat, initial);
            }
        }
        if (statData.operation() == null) return initial;
        int points = getAbilityPoints(stack, ability);
        return switch (statData.operation()) {
            case ADD -> initial + statData.upgradeModifier() * points;
        };
    }

    /**
     * True when the relic has the ability and has reached the ability's required level. A cooldown
     * does not lock the ability (the mod checks isAbilityOnCooldown on its own and reads stats gated
     * by this right after starting a cooldown); a cast packet refuses an ability on cooldown.
     */
    default boolean canUseAbility(ItemStack stack, String ability) {
        AbilityData data = getAbilitiesData().getAbilities().get(ability);
        return data != null && getLevel(stack) >= data.requiredLevel();
    }

    /** Ticks left before the ability can be used again (0 when it is ready). */
    default int getAbilityCooldown(ItemStack stack, String ability) {
        return readAbility(stack, ability).m_128451_("cooldown");
    }

    default void setAbilityCooldown(ItemStack stack, String ability, int ticks) {
        if (stack.m_41619_()) return;
        writeAbility(stack, ability).m_128405_("cooldown", Math.max(0, ticks));
    }

    default void addAbilityCooldown(ItemStack stack, String ability, int ticks) {
        setAbilityCooldown(stack, ability, getAbilityCooldown(stack, ability) + ticks);
    }

    default boolean isAbilityOnCooldown(ItemStack stack, String ability) {
        return getAbilityCooldown(stack, ability) > 0;
    }

    /** True while a toggled ability is switched on. */
    default boolean isAbilityTicking(ItemStack stack, String ability) {
        return readAbility(stack, ability).m_128471_("ticking");
    }

    default void setAbilityTicking(ItemStack stack, String ability, boolean ticking) {
        if (stack.m_41619_()) return;
        writeAbility(stack, ability).m_128379_("ticking", ticking);
    }

    // ---------- stack NBT ----------

    /** The stack's relic tag for reading (a detached empty tag when there is none). */
    private static CompoundTag read(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? new CompoundTag() : tag.m_128469_("relic");
    }

    private static CompoundTag readAbility(ItemStack stack, String ability) {
        return read(stack).m_128469_("abilities").m_128469_(ability);
    }

    /** The stack's relic tag for writing (created when missing). */
    private static CompoundTag write(ItemStack stack) {
        return child(stack.m_41784_(), "relic");
    }

    private static CompoundTag writeAbility(ItemStack stack, String ability) {
        return child(child(write(stack), "abilities"), ability);
    }

    private static CompoundTag child(CompoundTag parent, String key) {
        CompoundTag tag = parent.m_128469_(key);
        parent.m_128365_(key, tag);
        return tag;
    }
}
