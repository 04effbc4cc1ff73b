// SKELETON: stand-in not written yet.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public static class Types {
    }
}
