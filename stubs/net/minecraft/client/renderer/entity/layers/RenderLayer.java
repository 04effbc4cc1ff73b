// SKELETON: stand-in not written yet.
package net.minecraft.client.renderer.entity.layers;

public class RenderLayer<T, U> {
}
