// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.model.geom.builders;

/** How far a cube grows on each axis. */
public class CubeDeformation {
    /** growX. */
    final float f_171459_;
    /** growY. */
    final float f_171460_;
    /** growZ. */
    final float f_171461_;

    public CubeDeformation(float grow) {
        this(grow, grow, grow);
    }

    private CubeDeformation(float x, float y, float z) {
        this.f_171459_ = x;
        this.f_171460_ = y;
        this.f_171461_ = z;
    }
}
