// SKELETON: stand-in not written yet.
package com.mojang.blaze3d.platform;

public class GlStateManager {
}
