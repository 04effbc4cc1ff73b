// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.core.particles;

import org.joml.Vector3f;

/** Coloured dust of a size. */
public class DustParticleOptions implements ParticleOptions {
    // The dust particle type.
    static final ParticleType<DustParticleOptions> DUST = new ParticleType<>(false) { };

    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = color;
        this.scale = scale;
    }

    public ParticleType<DustParticleOptions> m_6012_() { return DUST; }

}
