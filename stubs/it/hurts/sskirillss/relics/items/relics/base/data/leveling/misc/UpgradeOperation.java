// Stand-in for Relics (not served here): only the members this mod calls.
package it.hurts.sskirillss.relics.items.relics.base.data.leveling.misc;

/** How a stat grows with the points put into its ability. */
public enum UpgradeOperation {
    /** value = initial + modifier * points */
    ADD
}
