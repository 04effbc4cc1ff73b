// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.particle;

/** How a group of particles is drawn (the engine records them per type). */
public interface ParticleRenderType {
    /** PARTICLE_SHEET_TRANSLUCENT. */
    ParticleRenderType f_107431_ = new ParticleRenderType() {
        @Override
        public String toString() {
            return "PARTICLE_SHEET_TRANSLUCENT";
        }
    };
}
