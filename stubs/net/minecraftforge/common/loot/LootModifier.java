// SKELETON: stand-in not written yet.
package net.minecraftforge.common.loot;

public class LootModifier {
}
