// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.renderer;

/** Packed light values (block light low, sky light high). */
public class LightTexture {
    /** pack(blockLight, skyLight). */
    public static int m_109885_(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }

    /** block light of a packed value. */
    public static int m_109883_(int packed) {
        return (packed & 0xFFFF) >> 4;
    }

    /** sky light of a packed value. */
    public static int m_109894_(int packed) {
        return packed >> 20 & 0xFFFF;
    }
}
