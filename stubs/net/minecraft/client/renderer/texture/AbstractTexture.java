// SKELETON: stand-in not written yet.
package net.minecraft.client.renderer.texture;

public class AbstractTexture {
}
