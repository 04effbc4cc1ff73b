// Stand-in for Forge 1.20.1 (not served here): only the members this mod calls.
package net.minecraftforge.client.settings;

/** The standard key contexts. */
public enum KeyConflictContext implements IKeyConflictContext {
    IN_GAME
}
