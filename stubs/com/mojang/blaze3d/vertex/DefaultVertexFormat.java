// SKELETON: stand-in not written yet.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
}
