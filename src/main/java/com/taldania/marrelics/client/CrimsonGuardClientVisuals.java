package com.taldania.marrelics.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client copy of the synced Crimson Guard visual state, keyed by entity id.
 * Visual type 1 is the chestplate, 2 the spike, 0 clears the entry.
 */
@Mod.EventBusSubscriber(modid = "marrelics", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CrimsonGuardClientVisuals {
    /**
     * Keyed by network id; the stored UUID lets get() reject an entry whose id now belongs to
     * another entity.
     */
    private static final Map<Integer, State> STATES = new ConcurrentHashMap<>();

    private CrimsonGuardClientVisuals() {
    }

    public static void set(int entityId, UUID entityUuid, byte visualType) {
        if (visualType == 0) {
            STATES.remove(entityId);
        } else {
            STATES.put(entityId, new State(entityUuid, visualType));
        }
    }

    public static byte get(Entity entity) {
        State state = STATES.get(entity.m_19879_());
        if (state == null) {
            return 0;
        }
        // UUID confirmation prevents an old entry from leaking into an unrelated
        // entity that happened to reuse the same network id.
        if (!state.entityUuid().equals(entity.m_20148_())) {
            // Two-argument remove drops only this exact entry, so a newer state put for the same
            // id meanwhile survives.
            STATES.remove(entity.m_19879_(), state);
            return 0;
        }
        return state.visualType();
    }

    public static boolean hasChestplate(Entity entity) {
        return get(entity) == 1;
    }

    public static boolean hasSpike(Entity entity) {
        return get(entity) == 2;
    }

    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        // Only client levels clear entries; a server-side leave event must not touch this client
        // copy.
        if (event.getLevel().m_5776_()) {
            STATES.remove(event.getEntity().m_19879_());
        }
    }

    @SubscribeEvent
    public static void onDisconnect(ClientPlayerNetworkEvent.LoggingOut event) {
        // Entity ids are only meaningful within one connection, so every entry is dropped on
        // logout.
        STATES.clear();
    }

    private record State(UUID entityUuid, byte visualType) {
    }
}
