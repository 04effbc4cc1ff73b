// SKELETON: stand-in not written yet.
package net.minecraft.world.inventory;

public class Slot {
}
