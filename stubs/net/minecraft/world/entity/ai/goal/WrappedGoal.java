// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

/** A goal in a selector, with its priority (lower runs first) and whether it is running. */
public class WrappedGoal {
    /**
     * No equals here; vanilla equates wrappers of equal goals.
     */
    final int priority;
    private final Goal goal;
    boolean running;

    WrappedGoal(int priority, Goal goal) {
        this.priority = priority;
        this.goal = goal;
    }

    /** getGoal */
    public Goal m_26015_() {
        return goal;
    }

    @Override
    public String toString() {
        return "[" + priority + "] " + goal + (running ? " (running)" : "");
    }
}
