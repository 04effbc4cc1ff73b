package com.taldania.marrelics.client;

import com.taldania.marrelics.network.packet.CrimsonZoneS2CPacket;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;

/**
 * Per-entity Crimson zone state, fed by {@link CrimsonZoneS2CPacket}.
 *
 * <p>Holds the entity id, radius, start, end and close ticks, the fade envelope
 * and a ground-following anchor.</p>
 */
public final class CrimsonZoneClientState {

    /** Fade-in duration in ticks. */
    public static final int FADE_IN_TICKS = 12;
    /** Fade-out duration in ticks before a closing zone is dropped. */
    public static final int FADE_OUT_TICKS = 20;

    /** Cap on tracked zones, so a packet stream can never grow this map without bound. */
    private static final int MAX_ZONES = 12;

    /** Ticks past the expected end before a zone that got no stop packet starts
     *  closing on its own. */
    private static final int EXPIRY_GRACE_TICKS = 40;

    private CrimsonZoneClientState() {
    }

    /** Horizontal follow rate of the ground anchor. */
    private static final double FOLLOW_RATE_HORIZONTAL = 7.0;
    /** Vertical follow rate of the ground anchor. */
    private static final double FOLLOW_RATE_VERTICAL = 6.0;

    private static final Map<Integer, Zone> ZONES = new ConcurrentHashMap<>();

    public static void accept(CrimsonZoneS2CPacket packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Packets arriving with no client level are dropped.
        if (level == null) return;
        long now = level.m_46467_();
        Zone zone = ZONES.get(packet.entityId());
        if (!packet.active()) {
            // Stop packet: start closing an existing zone.
            if (zone != null) {
                zone.stop(now);
            }
            return;
        }
        if (zone == null) {
            // At the cap a new zone is ignored, but existing zones are still refreshed or stopped.
            if (ZONES.size() >= MAX_ZONES) return;
            // New zone; its end is measured on the local game clock.
            ZONES.put(packet.entityId(),
                    new Zone(packet.entityId(), now, now + packet.remainingTicks(), packet.radius()));
        } else {
            // A refresh recomputes the end from the local clock and clears any pending close.
            zone.refresh(now + packet.remainingTicks(), packet.radius());
        }
    }

    /** Active zones, with finished entries dropped. */
    public static Collection<Zone> activeZones(long gameTime) {
        if (ZONES.isEmpty()) return Collections.emptyList();
        // Pruning happens as a side effect of reading, so callers must pass the current game time.
        ZONES.values().removeIf(zone -> zone.shouldDrop(gameTime));
        return ZONES.values();
    }

    public static void clearAll() {
        ZONES.clear();
    }

    public static final class Zone {
        private final int entityId;
        private final float phase;
        private final long startTick;
        private long endTick;
        private long stopTick = -1; // close start (game time), or -1 while not closing
        private float radius;
        private final GroundAnchor anchor = new GroundAnchor(FOLLOW_RATE_HORIZONTAL, FOLLOW_RATE_VERTICAL);

        Zone(int entityId, long startTick, long endTick, float radius) {
            this.entityId = entityId;
            this.startTick = startTick;
            this.endTick = endTick;
            this.radius = radius;
            // Golden-ratio fraction spreads phases across a full turn; for example id 2 gives
            // 1.236 mod 1 = 0.236, times 2π is about 1.48 rad.
            this.phase = (entityId * 0.618034f % 1f) * ((float) Math.PI * 2f);
        }

        public int entityId() { return entityId; }

        public float phase() { return phase; }

        public long startTick() { return startTick; }

        public long endTick() { return endTick; }

        public float radius() { return radius; }

        void refresh(long endTick, float radius) {
            // An active sync extends the zone and cancels any pending close.
            this.endTick = endTick;
            this.radius = radius;
            this.stopTick = -1;
        }

        /** Starts the close at {@code gameTime} unless a close is already running. */
        public void stop(long gameTime) {
            // A repeated stop keeps the first close time, so the fade-out is not restarted.
            if (stopTick < 0) stopTick = gameTime;
        }

        boolean shouldDrop(long gameTime) {
            // A clock earlier than the start, as after a world switch, drops the zone at once.
            if (gameTime < startTick) return true; // game time went backwards
            // No stop packet arrived after the zone expired: start the close ourselves.
            if (stopTick < 0 && gameTime > endTick + EXPIRY_GRACE_TICKS) stopTick = gameTime;
            // Dropped only once the full fade-out has elapsed since the close began.
            return stopTick >= 0 && gameTime - stopTick >= FADE_OUT_TICKS;
        }

        /** Fade envelope: fade-in, multiplied by the fade-out once a close has started. */
        public float intensity(long gameTime, float partialTick) {
            float clock = (gameTime - startTick) + partialTick;
            // For example 6 ticks after start the rise is 6/12 = 0.5; it stays at 1 after 12
            // ticks.
            float rise = Mth.m_14036_(clock / FADE_IN_TICKS, 0f, 1f);
            if (stopTick < 0) return rise;
            // For example 10 ticks into a close the fade factor is 1 - 10/20 = 0.5, which scales
            // the rise.
            float fade = 1f - (((gameTime - stopTick) + partialTick) / FADE_OUT_TICKS);
            return rise * Mth.m_14036_(fade, 0f, 1f);
        }

        /** Whether the zone is closing. */
        public boolean closing() { return stopTick >= 0; }

        public boolean positioned() { return anchor.positioned(); }

        public double x() { return anchor.x(); }
        public double y() { return anchor.y(); }
        public double z() { return anchor.z(); }

        /** Whether the ground anchor should probe the ground again. */
        public boolean needsGroundProbe(long gameTime) {
            return anchor.needsGroundProbe(gameTime);
        }

        /** Stores a probed ground height. */
        public void setGround(double ground, long gameTime) {
            anchor.setGround(ground, gameTime);
        }

        public boolean hasGround() { return anchor.hasGround(); }

        public double ground() { return anchor.ground(); }

        public void follow(double targetX, double targetY, double targetZ, double deltaTime) {
            anchor.follow(targetX, targetY, targetZ, deltaTime);
        }
    }
}
