// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.server.packs.resources.ResourceManager;

/** A sheet of sprites; only its type is used here. */
public class TextureAtlas extends AbstractTexture {
    private TextureAtlas() {
    }

    @Override
    public void m_6704_(ResourceManager manager) {
    }
}
