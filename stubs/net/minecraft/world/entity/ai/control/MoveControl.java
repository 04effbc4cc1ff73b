// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Steers a mob toward a wanted position: each tick it faces it and sets its horizontal motion
 * to the movement speed attribute times the speed modifier (never past the position).
 */
public class MoveControl {
    private final Mob mob;
    private boolean hasWanted;
    private double wantedX, wantedY, wantedZ;
    private double speedModifier;

    // internal: each Mob owns one.
    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    /** setWantedPosition */
    public void m_6849_(double x, double y, double z, double speedModifier) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.speedModifier = speedModifier;
        this.hasWanted = true;
    }

    // internal: one step, run by Mob each tick.
    public void tick() {
        if (!hasWanted) return;
        hasWanted = false;
        double dx = wantedX - mob.m_20185_();
        double dz = wantedZ - mob.m_20189_();
        double dist = Math.sqrt(dx * dx + dz * dz);
        if (dist < 1.0E-3) return;
        float yaw = (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;
        mob.m_146922_(yaw);
        double speed = Math.min(dist, speedModifier * mob.m_21133_(Attributes.f_22279_));
        double dy = mob.m_20184_().f_82480_;
        if (wantedY > mob.m_20186_() + 0.5 && mob.m_20096_()) dy = 0.42; // jump up a step
        // Sets motion directly; vanilla sets the mob's speed and jumps through its jump control.
        mob.m_20334_(dx / dist * speed, dy, dz / dist * speed);
    }
}
