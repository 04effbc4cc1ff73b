// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.level.storage.loot.predicates;

import net.minecraft.world.level.storage.loot.LootContext;

/** Passes with a fixed probability. */
public class LootItemRandomChanceCondition implements LootItemCondition {
    private final float probability;

    LootItemRandomChanceCondition(float probability) {
        this.probability = probability;
    }

    @Override public boolean test(LootContext ctx) {
        return ctx.m_230907_().m_188501_() < probability;
    }

    /** randomChance */
    public static LootItemCondition.Builder m_81927_(float probability) {
        return () -> new LootItemRandomChanceCondition(probability);
    }
}
