// SKELETON: stand-in not written yet.
package net.caffeinemc.mods.sodium.api.vertex.format;

public class VertexFormatDescription {
}
