// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** One sprite, known by its texture name (each sprite covers its whole texture here). */
public class TextureAtlasSprite {
    private final ResourceLocation name;

    /** host: a sprite for a texture name (the particle engine makes them from particle JSON). */
    public TextureAtlasSprite(ResourceLocation name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "TextureAtlasSprite{" + name + "}";
    }
}
