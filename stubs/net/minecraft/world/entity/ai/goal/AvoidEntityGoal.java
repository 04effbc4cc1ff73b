// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.LivingEntity;

/** Runs from entities of a class. (Vanilla mobs' goal; only checked for here, so it never starts.) */
public class AvoidEntityGoal<T extends LivingEntity> extends Goal {
    AvoidEntityGoal() {
    }

    @Override
    public boolean m_8036_() {
        return false;
    }
}
