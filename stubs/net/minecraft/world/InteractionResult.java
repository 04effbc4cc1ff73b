// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world;

/** The result of an interaction. */
public enum InteractionResult {
    SUCCESS, CONSUME, PASS, FAIL
}
