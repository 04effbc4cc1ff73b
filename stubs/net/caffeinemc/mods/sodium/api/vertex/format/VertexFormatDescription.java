// Stand-in for Sodium/Embeddium API (not served here): only the members this mod calls.
package net.caffeinemc.mods.sodium.api.vertex.format;

/** Describes a vertex layout (compared by identity). */
public class VertexFormatDescription {
}
