/*
 * Tracks on the client which entities are drawn as shadows, keyed by entity UUID across three
 * concurrent collections: the shadow set, each shadow's owner and the time its rise animation
 * began. set() adds an entry or removes it from all three. Entries also go when the entity leaves
 * a level whose f_46443_ flag is set, and on clearAll(), which ClientStateCleanup calls at logout.
 * ShadowEntity instances count as shadows without any entry.
 */
package com.taldania.marrelics.client;

import com.taldania.marrelics.entity.ShadowEntity;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "marrelics",
        value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientShadowRegistry {
    private ClientShadowRegistry() {}

    private static final long RISE_DURATION_MS = 1500L;

    private static final Set<UUID> SHADOWS = ConcurrentHashMap.newKeySet();

    private static final Map<UUID, Long> RISING = new ConcurrentHashMap<>();

    private static final Map<UUID, UUID> OWNERS = new ConcurrentHashMap<>();

    /**
     * A null owner keeps any owner already stored, and only fresh starts a rise timer; shadow
     * false drops all three entries.
     */
    public static void set(UUID entityUUID, UUID owner, boolean shadow, boolean fresh) {
        if (shadow) {
            SHADOWS.add(entityUUID);
            if (owner != null) OWNERS.put(entityUUID, owner);
            if (fresh) RISING.put(entityUUID, System.currentTimeMillis());
        } else {
            SHADOWS.remove(entityUUID);
            RISING.remove(entityUUID);
            OWNERS.remove(entityUUID);
        }
    }

    public static boolean isOwnedBy(Entity entity, UUID player) {
        if (player == null) return false;
        if (entity instanceof ShadowEntity silhouette) {
            // ShadowEntity carries its own owner, so the map is not consulted; a missing owner
            // becomes null and compares false.
            return player.equals(silhouette.getOwnerUUIDOpt().orElse(null));
        }
        return player.equals(OWNERS.get(entity.m_20148_()));
    }

    public static boolean isShadow(Entity entity) {
        if (entity instanceof ShadowEntity) return true;
        return !SHADOWS.isEmpty() && SHADOWS.contains(entity.m_20148_());
    }

    /**
     * Returns 1, fully risen, when there is no timer. Halfway through, 750 ms after the start, it
     * returns 0.5, and from 1500 ms the entry is removed so later calls take the null path.
     */
    public static float getRiseProgress(Entity entity) {
        if (RISING.isEmpty()) return 1.0F;
        Long started = RISING.get(entity.m_20148_());
        if (started == null) return 1.0F;

        float progress = (System.currentTimeMillis() - started) / (float) RISE_DURATION_MS;
        if (progress >= 1.0F) {
            RISING.remove(entity.m_20148_());
            return 1.0F;
        }
        return Mth.m_14036_(progress, 0.0F, 1.0F);
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (SHADOWS.isEmpty()) return;
        if (!event.getLevel().f_46443_) return;
        UUID uuid = event.getEntity().m_20148_();
        SHADOWS.remove(uuid);
        RISING.remove(uuid);
        OWNERS.remove(uuid);
    }

    public static void clearAll() {
        SHADOWS.clear();
        RISING.clear();
        OWNERS.clear();
    }
}
