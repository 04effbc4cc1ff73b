// SKELETON: stand-in not written yet.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public static class Mode {
    }
}
