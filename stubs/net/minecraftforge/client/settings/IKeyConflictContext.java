// Stand-in for Forge 1.20.1 (not served here): only the members this mod calls.
package net.minecraftforge.client.settings;

/** When a key mapping is active. */
public interface IKeyConflictContext {
}
