// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;

/**
 * Walks a mob to a target position. No path is searched here: the mob's move control heads
 * straight for the target each tick until it is within half a block.
 */
public class PathNavigation {
    private final Mob mob;
    private boolean active;
    private double targetX, targetY, targetZ;
    private double speedModifier;

    // internal: each Mob owns one.
    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    /** moveTo: starts walking to the position at the speed modifier; false if not possible. */
    public boolean m_26519_(double x, double y, double z, double speedModifier) {
        // Only non-finite coordinates fail here; vanilla also fails when no path exists.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return false;
        this.targetX = x;
        this.targetY = y;
        this.targetZ = z;
        this.speedModifier = speedModifier;
        this.active = true;
        return true;
    }

    /** stop */
    public void m_26573_() {
        active = false;
    }

    // internal: whether there is no target (reached or stopped).
    public boolean isDone() {
        return !active;
    }

    // internal: one step, run by Mob each tick.
    public void tick() {
        if (!active) return;
        double dx = targetX - mob.m_20185_();
        double dz = targetZ - mob.m_20189_();
        if (dx * dx + dz * dz < 0.25) {
            active = false;
            return;
        }
        mob.m_21566_().m_6849_(targetX, targetY, targetZ, speedModifier);
    }
}
