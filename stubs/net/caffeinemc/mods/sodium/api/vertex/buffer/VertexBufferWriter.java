// Stand-in for Sodium/Embeddium API (not served here): only the members this mod calls.
package net.caffeinemc.mods.sodium.api.vertex.buffer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.caffeinemc.mods.sodium.api.vertex.format.VertexFormatDescription;

import org.lwjgl.system.MemoryStack;

/** A vertex consumer that takes whole blocks of vertices from native memory. */
public interface VertexBufferWriter {
    /** The consumer as a bulk writer, or null when it is not one or cannot take bulk pushes. */
    static VertexBufferWriter tryOf(VertexConsumer consumer) {
        if (consumer instanceof VertexBufferWriter writer && writer.canUseIntrinsics()) {
            return writer;
        }
        return null;
    }

    /** Takes {@code count} vertices of {@code format} starting at {@code pointer}. */
    void push(MemoryStack stack, long pointer, int count, VertexFormatDescription format);

    /** Whether bulk pushes are possible. */
    boolean canUseIntrinsics();
}
