/*
 * Holds the UUIDs of duel-locked players for the lock renderer and input handlers; set adds or
 * removes an id, and clearAll empties the map.
 */
package com.taldania.marrelics.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Tracks which players are currently duel-locked
 * for client-side rendering & input lock.
 */
@OnlyIn(Dist.CLIENT)
public class DuelLockClientState {

    private static final Map<UUID, Boolean> STATE = new ConcurrentHashMap<>();

    public static void set(UUID playerId, boolean enabled) {
        if (enabled) {
            STATE.put(playerId, Boolean.TRUE);
        } else {
            // Unlocking removes the entry, so the map holds only locked players and a missing id
            // reads as false.
            STATE.remove(playerId);
        }
    }

    public static boolean isEnabled(UUID playerId) {
        return STATE.getOrDefault(playerId, false);
    }

    public static boolean isLocalPlayerDuelLocked() {
        Minecraft mc = Minecraft.m_91087_();
        // With no local player this reports unlocked.
        if (mc.f_91074_ == null) return false;
        return isEnabled(mc.f_91074_.m_20148_());
    }

    public static void clearAll() {
        STATE.clear();
    }
}
