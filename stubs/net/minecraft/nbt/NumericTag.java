// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.nbt;

/** A numeric NBT value (byte, int, long, float or double), read back as any number type. */
public class NumericTag implements Tag {
    final byte type;
    final Number value;

    NumericTag(byte type, Number value) {
        this.type = type;
        this.value = value;
    }

    public Tag m_6426_() { return this; }
    public byte typeId() { return type; }
    @Override public String toString() {
        return switch (type) {
            case 1 -> value + "b";
            case 4 -> value + "L";
            case 5 -> value + "f";
            case 6 -> value + "d";
            default -> String.valueOf(value);
        };
    }
    @Override public boolean equals(Object o) { return o instanceof NumericTag n && n.type == type && n.value.equals(value); }
    @Override public int hashCode() { return value.hashCode() + type; }
}
