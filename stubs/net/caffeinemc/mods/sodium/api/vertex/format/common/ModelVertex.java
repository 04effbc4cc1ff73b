// Stand-in for Sodium/Embeddium API (not served here): only the members this mod calls.
package net.caffeinemc.mods.sodium.api.vertex.format.common;

import net.caffeinemc.mods.sodium.api.vertex.format.VertexFormatDescription;

/**
 * The entity model vertex layout: position (3 floats), colour (int), uv (2 floats), overlay (int),
 * light (int), normal (int): 36 bytes.
 */
public final class ModelVertex {
    /**
     * A bare object here; in Sodium this is the description registered for the vanilla entity
     * format.
     */
    public static final VertexFormatDescription FORMAT = new VertexFormatDescription();
    /** Bytes per vertex (read by the mod through reflection). */
    public static final int STRIDE = 36;
}
