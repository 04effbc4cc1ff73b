// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.nbt;

/** A string NBT value. */
public class StringTag implements Tag {
    final String value;

    StringTag(String value) { this.value = value; }

    public Tag m_6426_() { return this; }
    public byte typeId() { return 8; }
    /**
     * Vanilla also escapes backslashes.
     */
    @Override public String toString() { return '"' + value.replace("\"", "\\\"") + '"'; }
    @Override public boolean equals(Object o) { return o instanceof StringTag s && s.value.equals(value); }
    @Override public int hashCode() { return value.hashCode(); }
}
