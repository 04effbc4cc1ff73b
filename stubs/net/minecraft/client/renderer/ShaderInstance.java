// SKELETON: stand-in not written yet.
package net.minecraft.client.renderer;

public class ShaderInstance {
}
