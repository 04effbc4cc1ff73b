// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package com.mojang.blaze3d.platform;

/** Raw GL state calls; they do nothing here (no GL context). */
public class GlStateManager {
    public static void _bindTexture(int id) {
    }

    /** No texture lives in GL here, so every level parameter reads 0. */
    public static int _getTexLevelParameter(int target, int level, int parameter) {
        return 0;
    }

    public static void _pixelStore(int parameter, int value) {
    }

    public static void _texSubImage2D(int target, int level, int xOffset, int yOffset, int width, int height,
                                      int format, int type, long pixels) {
    }
}
