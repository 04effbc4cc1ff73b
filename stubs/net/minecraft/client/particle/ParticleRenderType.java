// SKELETON: stand-in not written yet.
package net.minecraft.client.particle;

public class ParticleRenderType {
}
