// SKELETON: stand-in not written yet.
package net.minecraft.client.particle;

public interface ParticleProvider<T> {
}
