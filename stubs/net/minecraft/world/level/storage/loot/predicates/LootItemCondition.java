// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.level.storage.loot.predicates;

import java.util.function.Predicate;
import net.minecraft.world.level.storage.loot.LootContext;

/** A test a loot roll must pass. */
public interface LootItemCondition extends Predicate<LootContext> {
    /** Builds a condition. */
    interface Builder {
        LootItemCondition m_6409_(); // build
    }
}
