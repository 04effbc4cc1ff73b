// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

/** Seeks a partner to breed. (Vanilla mobs' goal; only checked for here, so it never starts.) */
public class BreedGoal extends Goal {
    BreedGoal() {
    }

    @Override
    public boolean m_8036_() {
        return false;
    }
}
