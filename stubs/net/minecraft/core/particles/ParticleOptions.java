// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.core.particles;

/** A particle to show, with its options. */
public interface ParticleOptions {
    ParticleType<?> m_6012_(); // getType
}
