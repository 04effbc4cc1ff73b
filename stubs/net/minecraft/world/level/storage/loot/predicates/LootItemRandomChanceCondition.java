// SKELETON: stand-in not written yet.
package net.minecraft.world.level.storage.loot.predicates;

public class LootItemRandomChanceCondition {
}
