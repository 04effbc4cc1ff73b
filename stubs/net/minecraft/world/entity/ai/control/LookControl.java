// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** Turns a mob's head (and look) toward an entity. */
public class LookControl {
    private final Mob mob;

    // internal: each Mob owns one.
    public LookControl(Mob mob) {
        this.mob = mob;
    }

    /** setLookAt: the head turns at most the given degrees per call. */
    public void m_24960_(Entity target, float maxYawChange, float maxPitchChange) {
        // Turns at once; vanilla stores the target, turning on tick.
        double dx = target.m_20185_() - mob.m_20185_();
        double dy = target.m_20188_() - mob.m_20188_();
        double dz = target.m_20189_() - mob.m_20189_();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        float yaw = (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;
        float pitch = (float) -(Math.atan2(dy, horizontal) * (180.0 / Math.PI));
        mob.f_20885_ = turn(mob.f_20885_, yaw, maxYawChange);
        mob.m_146926_(turn(mob.m_146909_(), pitch, maxPitchChange));
    }

    private static float turn(float from, float to, float max) {
        float d = Mth.m_14177_(to - from);
        return from + Mth.m_14036_(d, -max, max);
    }
}
