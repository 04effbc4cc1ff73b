// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.nbt;

import java.util.Arrays;

/** A long array NBT value. */
public class LongArrayTag implements Tag {
    final long[] value;

    LongArrayTag(long[] value) { this.value = value; }

    public Tag m_6426_() { return new LongArrayTag(value.clone()); }
    public byte typeId() { return 12; }
    /**
     * Vanilla writes [L;1L,2L]: no spaces, L suffixes.
     */
    @Override public String toString() { return "[L;" + Arrays.toString(value).replaceAll("[\\[\\]]", "") + "]"; }
    @Override public boolean equals(Object o) { return o instanceof LongArrayTag a && Arrays.equals(a.value, value); }
    @Override public int hashCode() { return Arrays.hashCode(value); }
}
