// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

/** The memory-and-behaviour AI of brain-driven mobs; here it keeps its memories. */
public class Brain<E extends LivingEntity> {
    private final Map<MemoryModuleType<?>, Optional<?>> memories = new HashMap<>();
    private boolean behaviorsRemoved;

    // internal: each LivingEntity owns one.
    public Brain() {
    }

    /** setMemory */
    public <U> void m_21879_(MemoryModuleType<U> type, U value) {
        memories.put(type, Optional.ofNullable(value));
    }

    /** removeAllBehaviors */
    public void m_147343_() {
        // Only a flag here; vanilla clears the behaviour lists.
        behaviorsRemoved = true;
    }
}
