// SKELETON: stand-in not written yet.
package net.minecraft.world.level.storage.loot.functions;

public class SetItemCountFunction {
}
