// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/** Textures by location, kept in memory; image files come from assets/ on the class path. */
public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    /** host: made by the integrated client. */
    public TextureManager() {
    }

    /** register. */
    public void m_118495_(ResourceLocation location, AbstractTexture texture) {
        textures.put(location, texture);
    }

    /** release. */
    public void m_118513_(ResourceLocation location) {
        textures.remove(location);
    }

    /** getTexture(location, fallback): the registered texture, or the fallback. */
    public AbstractTexture m_174786_(ResourceLocation location, AbstractTexture fallback) {
        return textures.getOrDefault(location, fallback);
    }

    /** getTexture: loads the image from the class path the first time (a missing file gives an empty 16x16 texture). */
    public AbstractTexture m_118506_(ResourceLocation location) {
        return textures.computeIfAbsent(location, loc -> new DynamicTexture(read(loc)));
    }

    private static NativeImage read(ResourceLocation location) {
        String path = "assets/" + location.m_135827_() + "/" + location.m_135815_();
        try (InputStream in = TextureManager.class.getClassLoader().getResourceAsStream(path)) {
            if (in != null) {
                return NativeImage.m_85058_(in);
            }
        } catch (IOException e) {
            // an unreadable file counts as missing
        }
        // A missing file gives a blank image here, while 1.20.1 uses its missing texture instead.
        return new NativeImage(16, 16, false);
    }
}
