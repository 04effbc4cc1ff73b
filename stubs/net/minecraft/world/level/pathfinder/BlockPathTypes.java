// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.level.pathfinder;

/** Kinds of path nodes. */
public enum BlockPathTypes {
    WATER, LEAVES, DOOR_WOOD_CLOSED, DOOR_OPEN
}
