// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/** A mob's list of goals by priority, and which of them run. */
public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);

    // internal: each Mob owns two (goals and target goals).
    public GoalSelector() {
    }

    /** addGoal */
    public void m_25352_(int priority, Goal goal) {
        // The same goal added twice runs twice here; vanilla keeps one entry.
        availableGoals.add(new WrappedGoal(priority, goal));
    }

    /** removeAllGoals matching the filter (running ones are stopped). */
    public void m_262460_(Predicate<Goal> filter) {
        availableGoals.removeIf(w -> {
            if (!filter.test(w.m_26015_())) return false;
            if (w.running) stop(w);
            return true;
        });
    }

    /** getAvailableGoals */
    public Set<WrappedGoal> m_148105_() {
        return availableGoals;
    }

    // internal: one AI step, run by Mob each tick. Goals that may not continue stop; goals that
    // can start do, when each of their flags is free or held by a less urgent goal; then every
    // running goal ticks.
    public void tick() {
        for (WrappedGoal w : List.copyOf(availableGoals)) {
            if (w.running && !w.m_26015_().m_8045_()) stop(w);
        }
        List<WrappedGoal> byPriority = new ArrayList<>(availableGoals);
        byPriority.sort(Comparator.comparingInt(w -> w.priority));
        for (WrappedGoal w : byPriority) {
            if (w.running || !canTakeFlags(w) || !w.m_26015_().m_8036_()) continue;
            for (Goal.Flag flag : w.m_26015_().flags()) {
                WrappedGoal holder = lockedFlags.get(flag);
                if (holder != null && holder != w) stop(holder);
                lockedFlags.put(flag, w);
            }
            w.running = true;
            w.m_26015_().m_8056_();
        }
        for (WrappedGoal w : List.copyOf(availableGoals)) {
            if (w.running) w.m_26015_().m_8037_();
        }
    }

    private boolean canTakeFlags(WrappedGoal w) {
        for (Goal.Flag flag : w.m_26015_().flags()) {
            WrappedGoal holder = lockedFlags.get(flag);
            if (holder != null && holder != w && holder.priority <= w.priority) return false;
        }
        return true;
    }

    private void stop(WrappedGoal w) {
        w.running = false;
        w.m_26015_().m_8041_();
        lockedFlags.values().removeIf(holder -> holder == w);
    }
}
