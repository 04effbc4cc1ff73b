// SKELETON: stand-in not written yet.
package net.minecraft.world.level.storage.loot.providers.number;

public class ConstantValue {
}
