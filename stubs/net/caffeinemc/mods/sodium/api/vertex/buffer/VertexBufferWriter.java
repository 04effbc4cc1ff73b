// SKELETON: stand-in not written yet.
package net.caffeinemc.mods.sodium.api.vertex.buffer;

public interface VertexBufferWriter {
}
