// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.RandomSource;

/** The animation frames of a particle type. */
public interface SpriteSet {
    /** get(index, max): the frame at index out of max, spread over the frames. */
    TextureAtlasSprite m_5819_(int index, int max);

    /** get(random): a random frame (TextureSheetParticle.pickSprite uses it). */
    TextureAtlasSprite m_213979_(RandomSource random);
}
