// Stand-in for LWJGL 3.3.1's OpenGL binding (no GL device here): only the members this mod calls.
package org.lwjgl.opengl;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * OpenGL 1.1 without a context: the constants carry their GL values, and the texture queries
 * answer from the in-memory image of the texture bound through GlStateManager.
 */
public class GL11 {
    public static final int GL_TEXTURE_2D = 0x0DE1;
    public static final int GL_TEXTURE_WIDTH = 0x1000;
    public static final int GL_TEXTURE_HEIGHT = 0x1001;
    public static final int GL_RGBA = 0x1908;
    public static final int GL_UNSIGNED_BYTE = 0x1401;

    /** The bound texture's level-0 width or height, as GlStateManager answers it. */
    public static int glGetTexLevelParameteri(int target, int level, int pname) {
        return GlStateManager._getTexLevelParameter(target, level, pname);
    }

    /** Writes level 0 of the bound texture from the buffer's position as RGBA bytes; other formats write nothing. */
    public static void glGetTexImage(int target, int level, int format, int type, ByteBuffer pixels) {
        NativeImage image = GlStateManager.boundImage();
        // target is ignored here; GL reads the texture bound to that target.
        if (image == null || level != 0 || format != GL_RGBA || type != GL_UNSIGNED_BYTE) return;
        // An ABGR int written little-endian gives the bytes R, G, B, A.
        ByteBuffer out = pixels.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        for (int abgr : image.m_266370_()) {
            out.putInt(abgr);
        }
    }
}
