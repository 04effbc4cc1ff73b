// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

/** A baby follows an adult. (Vanilla mobs' goal; only checked for here, so it never starts.) */
public class FollowParentGoal extends Goal {
    FollowParentGoal() {
    }

    @Override
    public boolean m_8036_() {
        return false;
    }
}
