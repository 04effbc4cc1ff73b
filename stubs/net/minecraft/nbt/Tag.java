// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.nbt;

/** An NBT value. */
public interface Tag {
    /** A deep copy. */
    Tag m_6426_();

    /** The NBT type id (1 byte ... 10 compound, 11 int array, 12 long array). */
    byte typeId();
}
