// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.nbt;

import java.util.Arrays;

/** An int array NBT value (UUIDs are kept as four ints). */
public class IntArrayTag implements Tag {
    final int[] value;

    IntArrayTag(int[] value) { this.value = value; }

    public Tag m_6426_() { return new IntArrayTag(value.clone()); }
    public byte typeId() { return 11; }
    /**
     * Keeps spaces after commas; vanilla writes [I;1,2,3].
     */
    @Override public String toString() { return "[I;" + Arrays.toString(value).replaceAll("[\\[\\]]", "") + "]"; }
    @Override public boolean equals(Object o) { return o instanceof IntArrayTag a && Arrays.equals(a.value, value); }
    @Override public int hashCode() { return Arrays.hashCode(value); }
}
