// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package com.mojang.blaze3d.platform;

/** GL texture helpers; no GL here. */
public class TextureUtil {
    /** Allocates texture storage: nothing to allocate here. */
    public static void prepareImage(int id, int width, int height) {
    }
}
