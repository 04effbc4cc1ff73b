// SKELETON: stand-in not written yet.
package com.mojang.blaze3d.vertex;

public class BufferBuilder {
    public static class RenderedBuffer {
    }
}
