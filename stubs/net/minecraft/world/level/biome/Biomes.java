// SKELETON: stand-in not written yet.
package net.minecraft.world.level.biome;

public class Biomes {
}
