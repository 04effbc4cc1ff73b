/*
 * Keeps the state of each sigil that the server reports through DoomSigilS2CPacket, one per entity
 * id. accept creates, refreshes or stops a Sigil in the shared SIGILS map. A renderer calls
 * activeSigils each frame, which prunes finished entries and returns the live map view, and
 * clearAll empties the map. Each Sigil stamps its start, end and stop ticks against the client
 * level's time. Its intensity combines a fade-in from startTick with a fade-out from stopTick,
 * while position and ground are handed to a GroundAnchor.
 */
package com.taldania.marrelics.client;

import com.taldania.marrelics.network.packet.DoomSigilS2CPacket;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;

/**
 * Client-side tracker of doomed mobs, with their network-reported
 * timing. Mobs are kept here only by entity id, so no entity or level
 * reference is held.
 *
 * <p>A sigil appears (fade-in) when first reported, is refreshed by further
 * updates, and fades out when the server reports it stopped. A short grace
 * window keeps it alive if updates are briefly delayed.</p>
 */
public final class DoomSigilClientState {

    public static final int FADE_IN_TICKS = 10;
    public static final int FADE_OUT_TICKS = 14;

    /**
     * Once 24 ids are tracked, new ids are refused, but existing sigils can still be refreshed or
     * stopped.
     */
    private static final int MAX_SIGILS = 24;
    /**
     * Ticks past endTick that a sigil without a stop report survives before shouldDrop stops it
     * itself.
     */
    private static final int EXPIRY_GRACE_TICKS = 40;

    private static final double FOLLOW_RATE_HORIZONTAL = 14.0;
    private static final double FOLLOW_RATE_VERTICAL = 9.0;

    /**
     * Keyed by entity id, so a repeat report for the same id refreshes its sigil instead of adding
     * a second one.
     */
    private static final Map<Integer, Sigil> SIGILS = new ConcurrentHashMap<>();

    private DoomSigilClientState() {
    }

    public static void accept(DoomSigilS2CPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // A packet that arrives while there is no level is ignored and nothing is recorded.
        if (level == null) {
            return;
        }
        long now = level.m_46467_();

        Sigil existing = SIGILS.get(packet.entityId());
        // An inactive report only starts the fade of a known sigil; for an unknown id nothing is
        // created.
        if (!packet.active()) {
            if (existing != null) {
                existing.stop(now);
            }
            return;
        }

        if (existing == null) {
            if (SIGILS.size() >= MAX_SIGILS) {
                return; // bound memory even under pathological spam
            }
            // endTick is now plus remainingTicks, for example now 1000 with 60 remaining gives
            // 1060.
            SIGILS.put(packet.entityId(), new Sigil(
                packet.entityId(),
                now,
                now + packet.remainingTicks(),
                packet.cast(),
                packet.casterId()
            ));
        } else {
            // refresh clears any stop, so a sigil that is already fading comes back.
            existing.refresh(now + packet.remainingTicks(), packet.casterId());
        }

        // This runs for new and refreshed sigils alike, but not when the cap refused a new one,
        // because that path already returned.
        if (packet.cast() && packet.casterId() >= 0) {
            DemonicCrownClientState.onDoomCast(packet.casterId());
        }
    }

    /**
     * Returns the sigils to draw this frame. Drops finished ones lazily.
     */
    public static Collection<Sigil> activeSigils(long gameTime) {
        if (SIGILS.isEmpty()) {
            return Collections.emptyList();
        }
        // removeIf changes the shared map, and shouldDrop may also set stopTick; the caller gets
        // the map's live view, not a copy.
        SIGILS.values().removeIf(sigil -> sigil.shouldDrop(gameTime));
        return SIGILS.values();
    }

    public static void clearAll() {
        SIGILS.clear();
    }

    /**
     * Per-mob sigil state with its anchor smoothing and fade timeline.
     */
    public static final class Sigil {
        private final int entityId;
        private final float phase;
        private final long startTick;
        private long endTick;
        /**
         * -1 means no stop yet; stop and shouldDrop set it once, and refresh resets it.
         */
        private long stopTick = -1L;
        private boolean castBurstPending;
        private int casterId;
        private float radius = 1F;

        private final GroundAnchor anchor = new GroundAnchor(FOLLOW_RATE_HORIZONTAL, FOLLOW_RATE_VERTICAL);

        Sigil(int entityId, long startTick, long endTick, boolean cast, int casterId) {
            this.entityId = entityId;
            this.startTick = startTick;
            this.endTick = endTick;
            this.castBurstPending = cast;
            this.casterId = casterId;
            // Spreads ids over one turn, for example id 3: 3*0.618034=1.854, fractional part
            // 0.854, times 2π gives about 5.37 radians; a negative id gives a negative value,
            // since Java % keeps the sign.
            this.phase = (entityId * 0.618034F) % 1F * (float) (Math.PI * 2D);
        }

        public int entityId() {
            return entityId;
        }

        public float phase() {
            return phase;
        }

        public long startTick() {
            return startTick;
        }

        public long endTick() {
            return endTick;
        }

        public float radius() {
            return radius;
        }

        public boolean positioned() {
            return anchor.positioned();
        }

        public double x() {
            return anchor.x();
        }

        public double y() {
            return anchor.y();
        }

        public double z() {
            return anchor.z();
        }

        public int casterId() {
            return casterId;
        }

        void refresh(long endTick, int casterId) {
            this.endTick = endTick;
            this.stopTick = -1L;
            // A negative casterId keeps the previous caster.
            if (casterId >= 0) {
                this.casterId = casterId;
            }
        }

        public void stop(long gameTime) {
            // Only the first stop counts, so repeated inactive packets do not restart the fade.
            if (stopTick < 0L) {
                stopTick = gameTime;
            }
        }

        boolean shouldDrop(long gameTime) {
            // A game time earlier than startTick, such as after the clock moves backwards, drops
            // the sigil at once.
            if (gameTime < startTick) {
                return true;
            }
            // Auto-stop example: with endTick 500, stopTick becomes 541 at tick 541, and the sigil
            // is dropped from tick 555 on.
            if (stopTick < 0L && gameTime > endTick + EXPIRY_GRACE_TICKS) {
                stopTick = gameTime;
            }
            return stopTick >= 0L && (gameTime - stopTick) >= FADE_OUT_TICKS;
        }

        public float intensity(long gameTime, float partialTick) {
            float in = spawn(gameTime, partialTick);
            // For example, spawn 0.5 and dissipation 0.25 give an intensity of 0.5 * 0.75 = 0.375.
            return in * (1F - dissipation(gameTime, partialTick));
        }

        public float spawn(long gameTime, float partialTick) {
            // For example, startTick 100, gameTime 105 and partialTick 0.5 give an age of 5.5 and
            // a ratio of 0.55; bounds 0 and 1 are passed along with it.
            float age = (gameTime - startTick) + partialTick;
            return Mth.m_14036_(age / FADE_IN_TICKS, 0F, 1F);
        }

        public float dissipation(long gameTime, float partialTick) {
            if (stopTick < 0L) {
                return 0F;
            }
            // For example, stopTick 200 at gameTime 207 with partialTick 0 gives 7/14 = 0.5.
            return Mth.m_14036_(((gameTime - stopTick) + partialTick) / FADE_OUT_TICKS, 0F, 1F);
        }

        /**
         * One-shot flash when a cast is observed; consumed on first read.
         */
        public boolean consumeCastBurst(long gameTime) {
            if (!castBurstPending) {
                return false;
            }
            // The flag is cleared before the age test, so a burst read late is lost and not kept
            // for a later frame.
            castBurstPending = false;
            return gameTime - startTick <= 2L; // only within two ticks of spawning
        }

        public void updateRadius(float value) {
            this.radius = value;
        }

        public boolean needsGroundProbe(long gameTime) {
            return anchor.needsGroundProbe(gameTime);
        }

        public void setGround(double value, long gameTime) {
            anchor.setGround(value, gameTime);
        }

        public boolean hasGround() {
            return anchor.hasGround();
        }

        public double ground() {
            return anchor.ground();
        }

        public void follow(double targetX, double targetY, double targetZ, double time) {
            anchor.follow(targetX, targetY, targetZ, time);
        }
    }
}
