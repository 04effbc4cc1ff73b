package com.taldania.marrelics.client;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Tracks which players are currently doomed by the Demonic Crown, as the server reports them
 * through DoomStateS2CPacket, so the client can lock the local player's inventory
 * (DoomInventoryLockRenderer).
 */
@OnlyIn(Dist.CLIENT)
public class DoomClientState {

    // Packets are applied on the main thread, but the lookups may come from screen events too.
    private static final Set<UUID> DOOMED = ConcurrentHashMap.newKeySet();

    /**
     * Repeating a call does nothing, and clearing an id that is not in the set does nothing.
     * playerId must not be null, because the concurrent set rejects null.
     */
    public static void set(UUID playerId, boolean doomed) {
        if (doomed) {
            DOOMED.add(playerId);
        } else {
            DOOMED.remove(playerId);
        }
    }

    /**
     * Called from the inventory lock, so the lookup is by the local player's UUID.
     */
    public static boolean isLocalPlayerDoomed() {
        Minecraft mc = Minecraft.m_91087_();
        // With no local player, nothing counts as doomed.
        if (mc.f_91074_ == null) return false;
        return DOOMED.contains(mc.f_91074_.m_20148_());
    }

    /** Forgets every doomed player; called on logout so no lock survives into the next world. */
    public static void clearAll() {
        DOOMED.clear();
    }
}
