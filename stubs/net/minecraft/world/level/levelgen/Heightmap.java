// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.level.levelgen;

/** Column heights. */
public class Heightmap {
    /** Which blocks a height counts. */
    public enum Types {
        MOTION_BLOCKING_NO_LEAVES
    }
}
