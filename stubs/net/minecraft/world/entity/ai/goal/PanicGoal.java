// SKELETON: stand-in not written yet.
package net.minecraft.world.entity.ai.goal;

public class PanicGoal {
}
