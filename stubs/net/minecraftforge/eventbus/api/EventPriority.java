// Stand-in for Forge 1.20.1 (not served here): only the members this mod calls.
package net.minecraftforge.eventbus.api;

/** Order of the handlers on a bus: HIGHEST runs first. */
public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
