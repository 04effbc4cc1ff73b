// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.stats;

/** One statistic: a stat type and its value. */
public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    @Override public String toString() { return type + ":" + value; }
}
