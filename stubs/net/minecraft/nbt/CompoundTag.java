// SKELETON: stand-in not written yet.
package net.minecraft.nbt;

public class CompoundTag {
}
