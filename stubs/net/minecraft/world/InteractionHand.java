// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world;

/** The two hands. */
public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
