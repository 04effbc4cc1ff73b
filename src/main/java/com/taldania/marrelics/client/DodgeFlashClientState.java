package com.taldania.marrelics.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;

/**
 * Client-side dodge flash state.
 * Tracks active flashes per entity for the afterimage fade-out effect.
 */
public class DodgeFlashClientState {
    /**
     * Maps entity UUID to the level time at which its flash ends.
     */
    private static final Map<UUID, Long> ACTIVE_FLASHES = new HashMap<>();
    private static final long DURATION_TICKS = 8;

    /**
     * Trigger a new flash for the given entity.
     */
    public static void trigger(UUID entityId) {
        // Re-triggering restarts the full 8-tick flash.
        ACTIVE_FLASHES.put(entityId, getRenderTick() + DURATION_TICKS);
        IllusionCapeClientState.onDodge(entityId);
    }

    /**
     * Check if entity has an active flash.
     */
    public static boolean isActive(UUID entityId) {
        Long endTime = ACTIVE_FLASHES.get(entityId);
        if (endTime == null) return false;
        
        // Expired entries are removed lazily here, when they are queried.
        if (getRenderTick() >= endTime) {
            ACTIVE_FLASHES.remove(entityId);
            return false;
        }
        
        return true;
    }

    /**
     * Get fade factor for the afterimage (1.0 = fresh, 0.0 = gone).
     * Interpolated with the partial tick.
     */
    public static float getFade(UUID entityId, float partialTick) {
        if (!isActive(entityId)) return 0f;
        
        Long endTime = ACTIVE_FLASHES.get(entityId);
        // For example, 6 ticks left at a partial tick of 0.5 gives 5.5 / 8, about 0.69.
        float remaining = endTime - getRenderTick() - partialTick;
        
        // Clamp to [0, 1]
        return Math.max(0f, Math.min(1f, remaining / DURATION_TICKS));
    }

    /**
     * Get current render tick from client level.
     */
    private static long getRenderTick() {
        // With no level loaded, this reads 0.
        return Minecraft.m_91087_().f_91073_ != null ? Minecraft.m_91087_().f_91073_.m_46467_() : 0;
    }

    /**
     * Cleanup expired flashes.
     */
    public static void cleanup() {
        // Expired entries are also swept here, for entities that are no longer queried.
        ACTIVE_FLASHES.entrySet().removeIf(e -> getRenderTick() >= e.getValue());
    }

    /**
     * Clear all state.
     */
    public static void clearAll() {
        ACTIVE_FLASHES.clear();
    }
}
