package com.taldania.marrelics.client;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The players whose Eyes of Seth are lit, as the server reports them through
 * SethEyeStateS2CPacket. SethEyeLayer and SethEyeRenderer draw the eyes only for these players.
 */
@OnlyIn(Dist.CLIENT)
public class SethEyeClientState {

    // Written by packets on the main thread, read per player on every frame.
    private static final Set<UUID> ENABLED = ConcurrentHashMap.newKeySet();

    /**
     * Repeating a call does nothing. playerId must not be null, because the concurrent set rejects
     * null.
     */
    public static void set(UUID playerId, boolean enabled) {
        if (enabled) {
            ENABLED.add(playerId);
        } else {
            ENABLED.remove(playerId);
        }
    }

    /**
     * A null id throws rather than returning false.
     */
    public static boolean isEnabled(UUID playerId) {
        return ENABLED.contains(playerId);
    }

    /** Forgets every lit player; called on logout. */
    public static void clearAll() {
        ENABLED.clear();
    }
}
