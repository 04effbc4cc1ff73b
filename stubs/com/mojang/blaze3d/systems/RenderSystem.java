// SKELETON: stand-in not written yet.
package com.mojang.blaze3d.systems;

public class RenderSystem {
}
