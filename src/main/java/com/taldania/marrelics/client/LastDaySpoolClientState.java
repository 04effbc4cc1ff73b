package com.taldania.marrelics.client;

import com.taldania.marrelics.network.packet.LastDaySpoolS2CPacket;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;

/**
 * Client-side mirror of the Last Day spool wound threads per owner. Drives the floating wound
 * visuals. Dropped on dimension change and when the owner's wounds or debt run out.
 */
public final class LastDaySpoolClientState {

    /** One wound thread: its index and the client tick its lifetime started at. */
    public record Thread(int id, double started) {
        /** Age in ticks. */
        public double age(final double now) {
            // Negative while the start lies in the future; callers compare against the same client
            // game-time clock.
            return now - started;
        }
    }

    /** The whole spool for one owner: every open thread, plus when the last of them ends. */
    public record Visual(int entityId, UUID owner, List<Thread> threads, double expires) {
    }

    /**
     * Keyed by owner UUID; entries are dropped by expiry, an empty or zero-debt packet, or a
     * dimension change.
     */
    private static final Map<UUID, Visual> ACTIVE = new HashMap<>();
    /** Last known expiry plus a short grace per owner, kept after {@link #ACTIVE} drops the owner. */
    private static final Map<UUID, Double> RECENT = new HashMap<>();
    private static ResourceLocation dimension;

    private LastDaySpoolClientState() {}

    public static void accept(final LastDaySpoolS2CPacket packet) {
        final ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Packets for another dimension are ignored rather than stored, so a stale world never
        // repopulates the maps.
        if (level == null || !level.m_46472_().m_135782_().equals(packet.dimension())) return;
        // Runs before the write so a dimension switch wipes old owners first and this packet
        // survives.
        checkDimension();
        final double now = level.m_46467_();
        // Zero or negative debt removes the live spool, but RECENT keeps its last entry so
        // recent-wound checks still hold.
        if (packet.wounds().isEmpty() || packet.debt() <= 0F) {
            ACTIVE.remove(packet.owner()); // wounds cleared, or the spool ran out entirely
            return;
        }
        final List<Thread> threads = packet.wounds().stream()
                .map(w -> new Thread(w.id(), now - (100 - w.ticks())))
                .toList();
        final double expires = threads.stream()
                .mapToDouble(t -> t.started() + 100.0).max().orElse(now);
        ACTIVE.put(packet.owner(), new Visual(packet.entityId(), packet.owner(), threads, expires));
        // A 20-tick grace past expiry; that example gives a recent window until 1100.
        RECENT.put(packet.owner(), expires + 20.0);
    }

    private static void checkDimension() {
        final ClientLevel level = Minecraft.m_91087_().f_91073_;
        final ResourceLocation current = level == null ? null : level.m_46472_().m_135782_();
        // A null level counts as a dimension too, so leaving the world clears both maps once.
        if (!Objects.equals(current, dimension)) {
            ACTIVE.clear();
            RECENT.clear();
            dimension = current;
        }
    }

    /** The live spool for an owner, or null once every thread has ended. */
    public static Visual visual(final UUID owner, final double now) {
        checkDimension();
        final Visual visual = ACTIVE.get(owner);
        if (visual == null) return null;
        // Expiry is inclusive: at exactly now == expires the spool is already gone.
        if (now >= visual.expires()) {
            ACTIVE.remove(owner);
            return null;
        }
        return visual;
    }

    public static void prune(final double now) {
        checkDimension();
        ACTIVE.values().removeIf(v -> now >= v.expires());
        RECENT.values().removeIf(t -> now >= t);
    }

    /** Whether this owner's wounds ended recently enough that they still count as recent.
     *  Survives {@link #ACTIVE} clearing. */
    public static boolean hasRecentWounds(final UUID owner, final double now) {
        checkDimension();
        return now < RECENT.getOrDefault(owner, Double.NEGATIVE_INFINITY);
    }

    public static void clearAll() {
        ACTIVE.clear();
        RECENT.clear();
        // Nulling the dimension makes the next check adopt whatever level is then loaded.
        dimension = null;
    }
}
