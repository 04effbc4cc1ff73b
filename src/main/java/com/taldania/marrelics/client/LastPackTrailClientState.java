/*
 * Keeps client-side copies of Pack hunt trails and release bursts, grounding each trace point on
 * local terrain as it arrives. accept routes each packet by type: a clear drops both kinds for
 * that owner, a release replaces the owner's burst and ends its hunt, and anything else replaces
 * the owner's hunt. Renderers poll activeHunts and activeReleases with the current game time. Both
 * calls prune expired entries before returning immutable snapshots. Hunts sit in a concurrent map
 * keyed by owner id, and releases sit in a copy-on-write list capped at 24.
 */
package com.taldania.marrelics.client;

import com.taldania.marrelics.network.packet.LastPackTrailS2CPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Client mirror of the Pack's scent trail, keyed by owner entity id: live hunt traces, and
 * short-lived release bursts sent at the end of a hunt.
 */
public final class LastPackTrailClientState {

    /** One trace point after the client has placed it on real local ground. */
    public record Trace(Vec3 position, boolean sealed) {
    }

    /**
     * expiresAt is receivedAt plus the packet's ticks plus 4, but never less than 2 ticks ahead;
     * e.g. ticks 10 received at 1000 expires at 1014.
     */
    public record HuntVisual(int ownerId, int targetId, List<Trace> traces,
                             long receivedAt, long expiresAt, int seed) {
    }

    /**
     * releaseCentre is the target's grounded position if the target is loaded, else the last
     * trace, else the origin; lifeTicks is at least 2.
     */
    public record ReleaseVisual(int ownerId, int targetId, List<Trace> traces, Vec3 releaseCentre,
                                long startedAt, int lifeTicks, int seed) {
    }

    /**
     * Holds one hunt per owner id; a newer update overwrites the older one.
     */
    private static final Map<Integer, HuntVisual> HUNTS = new ConcurrentHashMap<>();
    /**
     * Release bursts in arrival order; once more than 24 are held, the oldest are removed first.
     */
    private static final List<ReleaseVisual> RELEASES = new CopyOnWriteArrayList<>();

    private LastPackTrailClientState() {
    }

    public static void accept(final LastPackTrailS2CPacket packet) {
        final Minecraft minecraft = Minecraft.m_91087_();
        final ClientLevel level = minecraft.f_91073_;
        // Without a loaded level there is no clock or terrain to ground traces against, so the
        // packet is ignored.
        if (level == null) return;
        // Type 2 clears, type 1 is a release, anything else is a hunt update.
        if (packet.type() == 2) {
            HUNTS.remove(packet.ownerId());
            RELEASES.removeIf(release -> release.ownerId() == packet.ownerId());
            return;
        }

        // Local game time stamps both visual kinds, and every expiry check compares against this
        // clock.
        final long now = level.m_46467_();
        List<Trace> traces = new ArrayList<>(packet.traces().size());
        for (final LastPackTrailS2CPacket.TracePoint trace : packet.traces()) {
            // Each point is grounded once on arrival, not on every frame.
            traces.add(new Trace(snapToGround(level, trace.position()), trace.sealed()));
        }
        // Made immutable so a stored visual cannot change after renderers get it.
        traces = List.copyOf(traces);
        if (packet.type() == 1) {
            // A negative id means no target; a target this client has not loaded also ends up
            // null.
            final Entity target = packet.targetId() < 0 ? null : level.m_6815_(packet.targetId());
            final Vec3 centre = target == null
                    ? (traces.isEmpty() ? Vec3.f_82478_ : traces.get(traces.size() - 1).position())
                    : snapToGround(level, target.m_20182_());
            // Keeps only one burst per owner, so the new one replaces any earlier burst.
            RELEASES.removeIf(release -> release.ownerId() == packet.ownerId());
            RELEASES.add(new ReleaseVisual(packet.ownerId(), packet.targetId(), traces, centre,
                    now, Math.max(2, packet.ticks()), packet.seed()));
            while (RELEASES.size() > 24) RELEASES.remove(0);
            // A release ends the hunt, so the owner's live trail is dropped with it.
            HUNTS.remove(packet.ownerId());
            return;
        }

        HUNTS.put(packet.ownerId(), new HuntVisual(packet.ownerId(), packet.targetId(),
                traces, now, now + Math.max(2L, packet.ticks() + 4L), packet.seed()));
    }

    /** Active hunter samples, pruned against the current local game time. */
    public static List<HuntVisual> activeHunts(final long gameTime) {
        // Pruning happens on read, against the caller's clock.
        HUNTS.values().removeIf(hunt -> gameTime >= hunt.expiresAt());
        if (HUNTS.isEmpty()) return Collections.emptyList();
        // The copy gives callers a stable snapshot while packets keep changing the map.
        return List.copyOf(HUNTS.values());
    }

    public static List<ReleaseVisual> activeReleases(final long gameTime) {
        // A release lives while fewer than lifeTicks ticks have passed; e.g. started at 500 with
        // life 20, it is gone from 520.
        RELEASES.removeIf(release -> gameTime - release.startedAt() >= release.lifeTicks());
        if (RELEASES.isEmpty()) return Collections.emptyList();
        return List.copyOf(RELEASES);
    }

    /** Drops a position onto the block surface just below it; returns it unchanged if none is hit. */
    public static Vec3 snapToGround(final ClientLevel level, final Vec3 position) {
        // The clip context needs an entity, so without a local player the position is kept as is.
        final var player = Minecraft.m_91087_().f_91074_;
        if (player == null) return position;
        // The ray spans 2 blocks above to 7 below the point, and the first collider surface in
        // that span wins.
        final Vec3 from = position.m_82520_(0.0, 2.0, 0.0);
        final Vec3 to = position.m_82520_(0.0, -7.0, 0.0);
        final BlockHitResult hit = level.m_45547_(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (hit.m_6662_() != HitResult.Type.BLOCK) return position;
        // X and Z are kept, and Y sits 0.018 above the hit surface so the trace clears the block
        // face.
        return new Vec3(position.f_82479_, hit.m_82450_().f_82480_ + 0.018, position.f_82481_);
    }

    public static void clearAll() {
        HUNTS.clear();
        RELEASES.clear();
    }
}
