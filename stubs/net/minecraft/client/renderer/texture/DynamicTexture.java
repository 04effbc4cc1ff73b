// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.server.packs.resources.ResourceManager;

/** A texture whose pixels live in memory. */
public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        // Unlike 1.20.1, nothing is uploaded to GL.
        this.pixels = pixels;
    }

    public DynamicTexture(int width, int height, boolean useCalloc) {
        this.pixels = new NativeImage(width, height, useCalloc);
    }

    @Override
    public void m_6704_(ResourceManager manager) {
    }

    /** upload: nothing to upload here. */
    public void m_117985_() {
    }

    /** getPixels. */
    public NativeImage m_117991_() {
        return pixels;
    }
}
