// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** A named map of NBT values. Getters answer 0, "", false or empty for a missing or mistyped key. */
public class CompoundTag implements Tag {
    /**
     * Keys keep their insertion order here, so toString lists them as they were put; the game's
     * compound is a plain hash map and its text form sorts keys and quotes any key that is not
     * plain.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {
    }

    public byte typeId() { return 10; }

    public CompoundTag m_6426_() { // copy
        CompoundTag c = new CompoundTag();
        tags.forEach((k, v) -> c.tags.put(k, v.m_6426_()));
        return c;
    }

    public boolean m_128441_(String key) { return tags.containsKey(key); } // contains
    public void m_128473_(String key) { tags.remove(key); } // remove
    public Tag m_128365_(String key, Tag tag) { return tags.put(key, tag); } // put

    public void m_128379_(String key, boolean v) { tags.put(key, new NumericTag((byte) 1, (byte) (v ? 1 : 0))); } // putBoolean
    public void m_128405_(String key, int v) { tags.put(key, new NumericTag((byte) 3, v)); } // putInt
    public void m_128356_(String key, long v) { tags.put(key, new NumericTag((byte) 4, v)); } // putLong
    public void m_128350_(String key, float v) { tags.put(key, new NumericTag((byte) 5, v)); } // putFloat
    public void m_128347_(String key, double v) { tags.put(key, new NumericTag((byte) 6, v)); } // putDouble
    public void m_128359_(String key, String v) { tags.put(key, new StringTag(v)); } // putString
    public void m_128388_(String key, long[] v) { tags.put(key, new LongArrayTag(v)); } // putLongArray

    public void m_128362_(String key, UUID id) { // putUUID: four ints
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        tags.put(key, new IntArrayTag(new int[] {(int) (m >> 32), (int) m, (int) (l >> 32), (int) l}));
    }

    public boolean m_128403_(String key) { // hasUUID
        return tags.get(key) instanceof IntArrayTag a && a.value.length == 4;
    }

    public UUID m_128342_(String key) { // getUUID
        if (!(tags.get(key) instanceof IntArrayTag a) || a.value.length != 4) {
            throw new IllegalArgumentException("Expected UUID-Tag to be of length 4");
        }
        int[] v = a.value;
        return new UUID((long) v[0] << 32 | (v[1] & 0xFFFFFFFFL), (long) v[2] << 32 | (v[3] & 0xFFFFFFFFL));
    }

    private Number number(String key) {
        return tags.get(key) instanceof NumericTag n ? n.value : 0;
    }

    public boolean m_128471_(String key) { return number(key).byteValue() != 0; } // getBoolean
    /**
     * A float or double stored here converts by truncating toward zero (for example, -1.5 gives
     * -1), while the game's float and double tags floor (giving -2).
     */
    public int m_128451_(String key) { return number(key).intValue(); } // getInt
    public long m_128454_(String key) { return number(key).longValue(); } // getLong
    public float m_128457_(String key) { return number(key).floatValue(); } // getFloat
    public double m_128459_(String key) { return number(key).doubleValue(); } // getDouble

    public String m_128461_(String key) { // getString
        return tags.get(key) instanceof StringTag s ? s.value : "";
    }

    public long[] m_128467_(String key) { // getLongArray
        return tags.get(key) instanceof LongArrayTag a ? a.value : new long[0];
    }

    public CompoundTag m_128469_(String key) { // getCompound
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** The list under a key when its elements have the given type id (or it is empty), else an empty list. */
    public ListTag m_128437_(String key, int type) {
        if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.elementType() == type)) {
            return l;
        }
        return new ListTag();
    }

    @Override public boolean equals(Object o) {
        return o == this || o instanceof CompoundTag c && c.tags.equals(tags);
    }

    @Override public int hashCode() { return tags.hashCode(); }

    @Override public String toString() {
        StringBuilder b = new StringBuilder("{");
        tags.forEach((k, v) -> b.append(b.length() > 1 ? "," : "").append(k).append(':').append(v));
        return b.append('}').toString();
    }
}
