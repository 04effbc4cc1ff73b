// Stand-in for Relics (not served here): only the members this mod calls.
package it.hurts.sskirillss.relics.items.relics.base.data.leveling;

/**
 * The relic's leveling curve: going from level L to L + 1 costs {@code initialCost + step * L}
 * experience, up to {@code maxLevel}.
 */
public record LevelingData(int initialCost, int maxLevel, int step) {
}
