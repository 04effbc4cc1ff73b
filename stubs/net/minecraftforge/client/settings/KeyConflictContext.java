// SKELETON: stand-in not written yet.
package net.minecraftforge.client.settings;

public class KeyConflictContext {
}
