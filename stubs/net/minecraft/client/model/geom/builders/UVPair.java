// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.model.geom.builders;

/** A (u, v) pair. */
public final class UVPair {
    private final float u;
    private final float v;

    UVPair(float u, float v) {
        this.u = u;
        this.v = v;
    }

    /** u. */
    public float m_171612_() {
        return u;
    }

    /** v. */
    public float m_171613_() {
        return v;
    }
}
