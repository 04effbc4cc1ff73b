// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package com.mojang.blaze3d.platform;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;

/** Raw GL state calls (no GL context): a texture's "GL image" is its in-memory image. */
public class GlStateManager {
    private static int boundTexture;

    public static void _bindTexture(int id) {
        boundTexture = id;
    }

    /** Level 0 width (0x1000) and height (0x1001) of the bound texture's image; anything else reads 0. */
    public static int _getTexLevelParameter(int target, int level, int parameter) {
        NativeImage image = boundImage();
        if (image == null || level != 0) return 0;
        return parameter == 0x1000 ? image.m_84982_() : parameter == 0x1001 ? image.m_85084_() : 0;
    }

    /** The image of the bound texture (a DynamicTexture's pixels), or null; NativeImage's download reads it. */
    public static NativeImage boundImage() {
        return AbstractTexture.byId(boundTexture) instanceof DynamicTexture texture ? texture.m_117991_() : null;
    }

    public static void _pixelStore(int parameter, int value) {
    }

    /**
     * Does nothing here; in Minecraft this uploads the pixels at that address to the bound GL
     * texture.
     */
    public static void _texSubImage2D(int target, int level, int xOffset, int yOffset, int width, int height,
                                      int format, int type, long pixels) {
    }
}
