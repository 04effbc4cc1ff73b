// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

/** Flees when hurt. (Vanilla mobs' goal; only checked for here, so it never starts.) */
public class PanicGoal extends Goal {
    PanicGoal() {
    }

    @Override
    public boolean m_8036_() {
        return false;
    }
}
