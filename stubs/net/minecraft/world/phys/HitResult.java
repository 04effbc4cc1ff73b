// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.phys;

/** Where a ray or a projectile's path hit something. */
public abstract class HitResult {
    private final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public abstract Type m_6662_(); // getType

    public Vec3 m_82450_() { return location; } // getLocation

    /** What was hit. */
    public enum Type {
        MISS, BLOCK, ENTITY
    }
}
