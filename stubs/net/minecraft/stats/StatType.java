// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.stats;

import java.util.IdentityHashMap;
import java.util.Map;

/** A family of statistics, one per value (item, block...). */
public class StatType<T> {
    private final String name;
    private final Map<T, Stat<T>> stats = new IdentityHashMap<>();

    StatType(String name) {
        this.name = name;
    }

    /** get: the statistic for a value. */
    public Stat<T> m_12902_(T value) {
        return stats.computeIfAbsent(value, v -> new Stat<>(this, v));
    }

    @Override public String toString() { return name; }
}
