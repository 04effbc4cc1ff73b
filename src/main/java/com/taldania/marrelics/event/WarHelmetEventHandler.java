package com.taldania.marrelics.event;

import com.taldania.marrelics.duel.DuelArena;
import com.taldania.marrelics.duel.DuelArenaBarrierEntity;
import com.taldania.marrelics.duel.DuelArenaSavedData;
import com.taldania.marrelics.items.WarHelmetItem;
import com.taldania.marrelics.network.ModNetwork;
import com.taldania.marrelics.registry.ModEntities;
import com.taldania.marrelics.util.Allies;

import it.hurts.sskirillss.relics.utils.EntityUtils;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Runs the War Helmet duel: the wearer and the creature in sight are walled into a ring of barrier
 * blocks ({@link DuelArena}) with a {@link DuelArenaBarrierEntity} marking it, and every player in
 * the duel is duel-locked (no relic casts, no container clicks; see the mixins) until it ends. It
 * ends when the time is up, when either side dies, leaves the arena or logs out; the blocks are
 * then put back. Arenas left standing by a crash are restored on the next server start from
 * DuelArenaSavedData.
 */
@Mod.EventBusSubscriber(modid = "marrelics")
public final class WarHelmetEventHandler {

    /** How far the wearer may pick a foe. */
    private static final double TARGET_RANGE = 16.0D;
    /** Height of the arena wall in blocks. */
    private static final int WALL_HEIGHT = 4;
    /** A participant this far past the wall is out of the arena. */
    private static final double ESCAPE_SLACK = 2.0D;

    /**
     * Players who may not cast relic abilities or click containers. Read by the mixins from the
     * network and server threads, so it is concurrent.
     */
    private static final Set<UUID> DUEL_LOCKED = ConcurrentHashMap.newKeySet();

    /** Running duels by arena id. */
    private static final Map<UUID, Duel> DUELS = new ConcurrentHashMap<>();

    /** Whether the arenas saved by an earlier run were put back; reset when the server stops. */
    private static boolean restoredSaved;

    /**
     * blocks holds what DuelArena.build replaced, so end can put it back. barrierId keeps -1 when
     * no marker entity was made.
     */
    private record Duel(UUID arenaId, ServerLevel level, UUID owner, UUID foe, BlockPos centre,
                        double radius, long endTime, int barrierId, Map<BlockPos, DuelArena.BlockSnapshot> blocks) {
        boolean involves(UUID id) {
            return owner.equals(id) || foe.equals(id);
        }
    }

    private WarHelmetEventHandler() {
    }

    public static boolean isDuelLocked(UUID playerId) {
        return DUEL_LOCKED.contains(playerId);
    }

    /**
     * Starts a duel between the wearer and the creature in sight. Returns false, with a message,
     * when there is no foe in range or either side is already duelling.
     */
    public static boolean startDuel(Player player, ItemStack helmet) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return false;

        EntityHitResult hit = EntityUtils.rayTraceEntity(player,
                entity -> entity != player && entity instanceof LivingEntity living && living.m_6084_()
                        && !entity.m_5833_() && Allies.isHostile(player, living), TARGET_RANGE);
        if (hit == null || !(hit.m_82443_() instanceof LivingEntity foe)) {
            player.m_5661_(Component.m_237115_("message.marrelics.war_helmet.no_target"), true);
            return false;
        }
        // Both sides are checked, so no entity is walled into two arenas at once.
        if (inDuel(player.m_20148_()) || inDuel(foe.m_20148_())) {
            player.m_5661_(Component.m_237115_("message.marrelics.war_helmet.in_duel"), true);
            return false;
        }

        // The arena is centred between the two, and wide enough that both start inside it.
        Vec3 middle = player.m_20182_().m_82549_(foe.m_20182_()).m_82490_(0.5D);
        // With a helmet radius of 5 and a gap of 14 between the two, the radius is max(5, 7 + 2) =
        // 9, which leaves each side 2 blocks inside the wall.
        double radius = Math.max(WarHelmetItem.getRadius(helmet), player.m_20270_(foe) / 2.0D + 2.0D);
        // The base sits at the lower of the two heights.
        BlockPos centre = BlockPos.m_274561_(middle.f_82479_, Math.min(player.m_20186_(), foe.m_20186_()), middle.f_82481_);
        // Duration is in seconds at 20 ticks each, so 7.5 seconds ends 150 game ticks later.
        long endTime = level.m_46467_() + (long) (WarHelmetItem.getDuration(helmet) * 20.0D);

        UUID arenaId = UUID.randomUUID();
        // Only the block ring uses the rounded radius. The marker and the escape check keep the
        // unrounded value.
        Map<BlockPos, DuelArena.BlockSnapshot> blocks = DuelArena.build(level, arenaId, centre, (int) Math.round(radius), WALL_HEIGHT);

        // Stays -1 when the marker entity could not be created.
        int barrierId = -1;
        DuelArenaBarrierEntity barrier = ModEntities.DUEL_BARRIER.get().m_20615_(level);
        if (barrier != null) {
            barrier.m_6034_(centre.m_123341_() + 0.5D, centre.m_123342_(), centre.m_123343_() + 0.5D);
            barrier.setup((float) radius, WALL_HEIGHT, endTime, player.m_20148_());
            level.m_7967_(barrier);
            barrierId = barrier.m_19879_();
        }

        DUELS.put(arenaId, new Duel(arenaId, level, player.m_20148_(), foe.m_20148_(), centre, radius,
                endTime, barrierId, blocks));
        lock(player);
        // Only players get locked; a mob foe takes no lock.
        if (foe instanceof Player other) lock(other);

        level.m_5594_(null, centre, SoundEvents.f_11699_, SoundSource.PLAYERS, 1.0F, 0.8F);
        player.m_5661_(Component.m_237110_("message.marrelics.war_helmet.duel_started", foe.m_5446_()), true);
        return true;
    }

    private static boolean inDuel(UUID id) {
        for (Duel duel : DUELS.values()) {
            if (duel.involves(id)) return true;
        }
        return false;
    }

    private static void lock(Player player) {
        DUEL_LOCKED.add(player.m_20148_());
        if (player instanceof ServerPlayer sp) ModNetwork.sendDuelLockState(sp, true);
    }

    private static void unlock(ServerLevel level, UUID id) {
        // The unlock packet goes out only when a lock was really removed, so a second call for the
        // same player sends nothing.
        if (!DUEL_LOCKED.remove(id)) return;
        Entity entity = level.m_8791_(id);
        if (entity instanceof ServerPlayer sp) ModNetwork.sendDuelLockState(sp, false);
    }

    /** Ends a duel: the wall comes down, the marker goes and both sides are unlocked. */
    private static void end(Duel duel) {
        // Removing first means the blocks are put back only once, even when the tick, death and
        // logout paths all reach the same duel.
        if (DUELS.remove(duel.arenaId()) == null) return;
        ServerLevel level = duel.level();
        DuelArena.restore(level, duel.arenaId(), duel.blocks());
        Entity barrier = level.m_6815_(duel.barrierId());
        // Only a marker entity is discarded; any other entity found under that id is left alone.
        if (barrier instanceof DuelArenaBarrierEntity) barrier.m_146870_();
        unlock(level, duel.owner());
        unlock(level, duel.foe());
        level.m_5594_(null, duel.centre(), SoundEvents.f_11699_, SoundSource.PLAYERS, 1.0F, 1.2F);
    }

    /** Whether the participant is gone, dead or outside the wall. */
    private static boolean outOfDuel(Duel duel, UUID id) {
        Entity entity = duel.level().m_8791_(id);
        if (!(entity instanceof LivingEntity living) || !living.m_6084_() || living.m_213877_()) return true;
        // Distance is measured flat from the centre block's middle, and height is ignored. With
        // radius 9 a side is out beyond 11 blocks.
        double dx = living.m_20185_() - (duel.centre().m_123341_() + 0.5D);
        double dz = living.m_20189_() - (duel.centre().m_123343_() + 0.5D);
        return Math.sqrt(dx * dx + dz * dz) > duel.radius() + ESCAPE_SLACK;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        if (!restoredSaved) {
            // Walls saved by a run that stopped mid-duel come down before any new duel starts.
            restoredSaved = true;
            for (ServerLevel level : event.getServer().m_129785_()) {
                DuelArenaSavedData.get(level).restoreAllArenas(level);
            }
        }

        // A ConcurrentHashMap view may be iterated while end removes entries from the same map.
        for (Duel duel : DUELS.values()) {
            if (duel.level().m_46467_() >= duel.endTime()
                    || outOfDuel(duel, duel.owner()) || outOfDuel(duel, duel.foe())) {
                end(duel);
            }
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        UUID id = event.getEntity().m_20148_();
        // Any living entity's death ends every duel it is part of, whether it is a player or a
        // mob.
        for (Duel duel : DUELS.values()) {
            if (duel.involves(id)) end(duel);
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().m_20148_();
        for (Duel duel : DUELS.values()) {
            if (duel.involves(id)) end(duel);
        }
        // Cleared even when no duel matched, so a lock left behind does not outlast the session.
        DUEL_LOCKED.remove(id);
    }

    /** A player who logs in can no longer be in a duel, so a stale lock is dropped. */
    @SubscribeEvent
    public static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (DUEL_LOCKED.remove(event.getEntity().m_20148_()) && event.getEntity() instanceof ServerPlayer sp) {
            ModNetwork.sendDuelLockState(sp, false);
        }
    }

    /**
     * Forgets every duel. The walls are not touched here: their backups stay in DuelArenaSavedData
     * and are put back on the next start.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Resetting the flag makes a server started again in the same process restore the saved
        // arenas once more.
        DUELS.clear();
        DUEL_LOCKED.clear();
        restoredSaved = false;
    }
}
