// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.level.biome;

/** A biome. */
public class Biome {
    // host: a biome.
    public Biome() {
    }
}
