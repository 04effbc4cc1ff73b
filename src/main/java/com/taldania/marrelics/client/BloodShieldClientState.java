package com.taldania.marrelics.client;

import com.taldania.marrelics.network.packet.BloodShieldS2CPacket;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;

/**
 * Client-side tracker of Blood Shields.
 *
 * <p>A shield's life is a chain of packets: one opens or renews it, every
 * strike drops a fresh impact onto the surface, a stop closes it. A bubble
 * whose packets all stopped arriving is stopped after a while, dissipating on
 * the same curve as an orderly stop, so a lost stop never leaves a shell
 * floating at the player forever.
 */
public final class BloodShieldClientState {

    /** Ticks the membrane takes to inflate. */
    public static final int FADE_IN_TICKS = 7;
    /** Ticks the membrane takes to rupture and fade after the casting stops. */
    public static final int FADE_OUT_TICKS = 11;
    /** Ticks an impact's ring spreads before it fades. */
    public static final float IMPACT_TICKS = 15f;

    /**
     * Ring size. A seventh strike overwrites the oldest impact.
     */
    private static final int MAX_IMPACTS = 6;
    private static final int MAX_BUBBLES = 16;
    /**
     * Ticks since the last packet before a bubble is treated as stopped.
     */
    private static final int STALE_TICKS = 100;
    /**
     * Ticks a shield's charge takes to run between steps, so a change of
     * charge swells or deflates the membrane instead of popping.
     */
    private static final float CHARGE_EASE_TICKS = 12f;

    /**
     * Keyed by entity id and shared between packet and render threads.
     */
    private static final Map<Integer, Bubble> BUBBLES = new ConcurrentHashMap<>();

    private BloodShieldClientState() {}

    public static void accept(BloodShieldS2CPacket packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        long now = level.m_46467_();

        Bubble bubble = BUBBLES.get(packet.entityId());
        switch (packet.action()) {
            // Action 1 stops the bubble and action 2 adds an impact. Either is ignored for an
            // unknown entity, so a strike never opens a bubble.
            case 1 -> {
                if (bubble != null) bubble.stop(now);
            }
            case 2 -> {
                if (bubble != null) {
                    bubble.strike(packet.dirX(), packet.dirY(), packet.dirZ(), now);
                }
            }
            default -> {
                // Any other action opens or renews the bubble.
                // Charge rides the same packet.
                if (bubble == null) {
                    // At 16 bubbles, new entities are ignored, but existing ones still renew.
                    if (BUBBLES.size() < MAX_BUBBLES) {
                        BUBBLES.put(packet.entityId(),
                                new Bubble(packet.entityId(), now, packet.charge()));
                    }
                } else {
                    bubble.refresh(now, packet.charge());
                }
            }
        }
    }

    /** Open and fading bubbles, for this frame's render pass. Prunes as it reads. */
    public static Collection<Bubble> activeBubbles(long gameTime) {
        if (BUBBLES.isEmpty()) return Collections.emptyList();
        // shouldDrop can latch a stale stop here, so fading depends on this being called each
        // frame.
        BUBBLES.values().removeIf(bubble -> bubble.shouldDrop(gameTime));
        // The live map view is returned, not a snapshot.
        return BUBBLES.values();
    }

    public static void clearAll() {
        BUBBLES.clear();
    }

    /** One stored impact: where the ring grows from, and when it started. */
    public record Impact(float x, float y, float z, long tick) {}

    /**
     * One entity's shield. Identity and animation clocks live here; an impact's
     * direction is kept as it arrived, so the renderer can place the flash on
     * whatever scale the membrane currently wears.
     */
    public static final class Bubble {

        private final int entityId;
        /** Fixed per-caster seed keeping concurrent membranes unsynchronized. */
        private final float phase;
        private final long startTick;

        /** Last tick a packet opened or renewed this bubble. */
        private long heardTick;
        /** Latched once the casting stopped; the membrane ruptures from here. */
        private long stopTick = -1L;

        /** Ring buffer of recent impacts, overwritten round-robin. */
        private final Impact[] impacts = new Impact[MAX_IMPACTS];
        private int nextImpact;

        /** Charge the glass was at before the last step, and where it is heading. */
        private float chargeFrom;
        private float chargeTo;
        /** When the step happened; {@link #charge} eases between the two. */
        private long chargeTick;

        Bubble(int entityId, long startTick, float charge) {
            this.entityId = entityId;
            this.startTick = startTick;
            this.heardTick = startTick;
            // A bubble born mid-course is already at its charge, not easing in:
            // the inflation from-and-to the same step reads as settled.
            this.chargeFrom = charge;
            this.chargeTo = charge;
            this.chargeTick = startTick;
            // Golden-ratio fraction of the id spread over 0..2π, so neighbouring ids start out of
            // phase.
            this.phase = (entityId * 0.618034f % 1f) * (float) (Math.PI * 2.0);
        }

        public int entityId() { return entityId; }
        public float phase() { return phase; }

        void refresh(long gameTime, float charge) {
            heardTick = gameTime;
            // Renewal also resets the silence clock that shouldDrop measures against.
            stopTick = -1L; // a fresh cast cancels a racing rupture
            if (charge != chargeTo) {
                // Ease from wherever the glass was, not from the target, so a
                // change that lands mid-ease does not snap and restart.
                chargeFrom = charge(gameTime, 0f);
                chargeTo = charge;
                chargeTick = gameTime;
            }
        }

        /** The charge the membrane is showing, easing between packets. */
        public float charge(long gameTime, float partialTick) {
            float t = Mth.m_14036_((gameTime - chargeTick + partialTick) / CHARGE_EASE_TICKS, 0f, 1f);
            return Mth.m_14179_(t, chargeFrom, chargeTo);
        }

        public void stop(long gameTime) {
            // Only the first stop counts, so repeated stops do not extend the fade.
            if (stopTick < 0L) stopTick = gameTime;
        }

        void strike(float x, float y, float z, long gameTime) {
            // Slots start null and are filled round-robin. Readers of impacts() must skip nulls
            // and expect no time order.
            impacts[nextImpact] = new Impact(x, y, z, gameTime);
            nextImpact = (nextImpact + 1) % MAX_IMPACTS;
        }

        /**
         * The internal array is returned, not a copy.
         */
        public Impact[] impacts() { return impacts; }

        /** Whether to forget this bubble this frame. */
        boolean shouldDrop(long gameTime) {
            if (gameTime < startTick) return true; // clock rewound
            // A lost stop: silence stops the membrane.
            if (stopTick < 0L && gameTime - heardTick > STALE_TICKS) stopTick = gameTime;
            // Dropped once the fade has fully played out.
            return stopTick >= 0L && gameTime - stopTick >= FADE_OUT_TICKS;
        }

        /** 0..1 envelope: inflation times the post-stop fade. */
        public float intensity(long gameTime, float partialTick) {
            float age = (gameTime - startTick) + partialTick;
            float filled = Mth.m_14036_(age / (float) FADE_IN_TICKS, 0f, 1f);
            if (stopTick < 0L) return filled;
            // For example, 5.5 ticks after the stop leaves 0.5 of the envelope.
            float left = 1f - ((gameTime - stopTick) + partialTick) / (float) FADE_OUT_TICKS;
            return filled * Mth.m_14036_(left, 0f, 1f);
        }

        /** Inflation phase, 0..1 once reached (held while the cast lasts). */
        public float inflation(long gameTime, float partialTick) {
            float age = (gameTime - startTick) + partialTick;
            return Mth.m_14036_(age / (float) FADE_IN_TICKS, 0f, 1f);
        }

        /** Post-stop collapse, 0..1 once it begins (0 while the cast lasts). */
        public float collapse(long gameTime, float partialTick) {
            if (stopTick < 0L) return 0f;
            float since = (gameTime - stopTick) + partialTick;
            return Mth.m_14036_(since / (float) FADE_OUT_TICKS, 0f, 1f);
        }
    }
}
