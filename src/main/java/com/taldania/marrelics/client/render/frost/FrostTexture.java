package com.taldania.marrelics.client.render.frost;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;

import java.nio.IntBuffer;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.lwjgl.system.MemoryUtil;

/**
 * A small RGBA texture uploaded once from an in-memory pixel array.
 */
@OnlyIn(Dist.CLIENT)
final class FrostTexture extends AbstractTexture {

    FrostTexture(int width, int height, int[] pixels) {
        // Allocates the texture storage before the sub-image upload fills it.
        TextureUtil.prepareImage(m_117963_(), width, height);
        IntBuffer buffer = MemoryUtil.memAllocInt(width * height);
        try {
            // Copies only width * height ints; a shorter array throws before anything is uploaded.
            buffer.put(pixels, 0, width * height).flip();
            /* Tightly packed rows: no row length, skipped rows or pixels; 4-byte alignment. */
            GlStateManager._pixelStore(3314, 0);
            GlStateManager._pixelStore(3315, 0);
            GlStateManager._pixelStore(3316, 0);
            GlStateManager._pixelStore(3317, 4);
            // RGBA bytes uploaded from the int buffer; the byte order of each int decides which
            // byte lands in which channel.
            GlStateManager._texSubImage2D(3553, 0, 0, 0, width, height, 6408, 5121, MemoryUtil.memAddress(buffer));
        } finally {
            // Freed in finally because the native buffer is not garbage collected.
            MemoryUtil.memFree(buffer);
        }
    }

    /* The pixels are uploaded in the constructor; there is nothing to load from resources. */
    @Override
    public void m_6704_(ResourceManager manager) {
    }
}
