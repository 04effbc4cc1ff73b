// SKELETON: stand-in not written yet.
package net.minecraft.core.particles;

public class ParticleType<T> {
}
