// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.core;

/** The six block faces. */
public enum Direction {
    DOWN, UP, NORTH, SOUTH, WEST, EAST
}
