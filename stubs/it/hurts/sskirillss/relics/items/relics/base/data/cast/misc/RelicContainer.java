// Stand-in for Relics (not served here): only the members this mod calls.
package it.hurts.sskirillss.relics.items.relics.base.data.cast.misc;

/** Where else, besides the curio slots, a relic may be cast from. */
public enum RelicContainer {
    /** The player's inventory. */
    INVENTORY
}
