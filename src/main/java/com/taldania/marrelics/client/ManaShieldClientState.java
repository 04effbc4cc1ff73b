/*
 * Tracks per-player mana shield visuals on the client, keyed by player UUID. set starts a shield,
 * moves its charge target, or marks it stopped, all at the loaded level's game time. Renderers
 * call activeShields with their own game time, which drops finished shields, and then read
 * intensity, charge and phase from each Shield. A shield fades in over 8 ticks and holds, then
 * fades out over 12 ticks after it stops. Charge changes ease linearly over 12 ticks, starting
 * from the value shown at the moment of change.
 */
package com.taldania.marrelics.client;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;

public final class ManaShieldClientState {
    public static final int FADE_IN_TICKS = 8;
    public static final int FADE_OUT_TICKS = 12;
    private static final Map<UUID, Shield> SHIELDS = new ConcurrentHashMap<>();

    /** One player's shield visual: fade-in/fade-out timing and an eased charge value. */
    public static final class Shield {
        private final UUID playerId;
        private final float phase;
        private final long startTick;
        /**
         * -1 means the shield is running; any other value is the tick it was stopped.
         */
        private long stopTick = -1L;
        /**
         * Charge eases linearly from chargeFrom to chargeTo, starting at chargeTick.
         */
        private float chargeFrom;
        private float chargeTo;
        private long chargeTick;

        Shield(final UUID playerId, final long startTick, final float charge) {
            this.playerId = playerId;
            this.startTick = startTick;
            this.chargeFrom = charge;
            this.chargeTo = charge;
            this.chargeTick = startTick;
            // Scales the hash by a golden-ratio fraction, wraps it into 0..1 and turns it into
            // radians, so each player gets a fixed offset.
            this.phase = Math.abs(playerId.hashCode()) * 0.618034F % 1.0F * 6.2831855F;
        }

        public UUID playerId() {
            return this.playerId;
        }

        public float phase() {
            return this.phase;
        }

        void resume(final long gameTime, final float charge) {
            // Cancels a pending fade-out but keeps startTick, so the fade-in is not replayed.
            this.stopTick = -1L;
            if (charge != this.chargeTo) {
                // The new ease starts from the value shown now, not the old target, so the charge
                // never jumps; e.g. halfway from 0.2 to 0.6 it restarts at 0.4.
                this.chargeFrom = charge(gameTime, 0.0F);
                this.chargeTo = charge;
                this.chargeTick = gameTime;
            }
        }

        public float charge(final long gameTime, final float partialTick) {
            // t climbs from 0 to 1 over the 12 ticks after chargeTick, then holds, leaving the
            // charge at its target.
            final float t = Mth.m_14036_(
                    (gameTime - this.chargeTick + partialTick)
                            / ManaShieldClientState.CHARGE_EASE_TICKS, 0.0F, 1.0F);
            return Mth.m_14179_(t, this.chargeFrom, this.chargeTo);
        }

        void stop(final long gameTime) {
            // Only the first stop counts, so repeated disables don't restart the fade-out.
            if (this.stopTick < 0L) this.stopTick = gameTime;
        }

        boolean shouldDrop(final long gameTime) {
            // A game time earlier than the start drops the shield outright.
            if (gameTime < this.startTick) return true;
            // A stopped shield is dropped once its full 12-tick fade-out has passed.
            return this.stopTick >= 0L && gameTime - this.stopTick >= FADE_OUT_TICKS;
        }

        /** Fades in after toggle-on, holds while active, and fades back to zero after toggle-off. */
        public float intensity(final long gameTime, final float partialTick) {
            final float age = gameTime - this.startTick + partialTick;
            final float gathered = Mth.m_14036_(age / FADE_IN_TICKS, 0.0F, 1.0F);
            if (this.stopTick < 0L) return gathered;
            // The fade-out scales the fade-in, so a shield stopped during its fade-in never
            // brightens further; e.g. 6 ticks after the stop, left is 0.5.
            final float left = 1.0F - (gameTime - this.stopTick + partialTick) / FADE_OUT_TICKS;
            return gathered * Mth.m_14036_(left, 0.0F, 1.0F);
        }

        /**
         * Gives the fade-in progress alone and ignores any stop.
         */
        public float gathering(final long gameTime, final float partialTick) {
            final float age = gameTime - this.startTick + partialTick;
            return Mth.m_14036_(age / FADE_IN_TICKS, 0.0F, 1.0F);
        }

        /**
         * Returns 0 while running, then rises to 1 across the fade-out.
         */
        public float fading(final long gameTime, final float partialTick) {
            if (this.stopTick < 0L) return 0.0F;
            final float since = gameTime - this.stopTick + partialTick;
            return Mth.m_14036_(since / FADE_OUT_TICKS, 0.0F, 1.0F);
        }
    }

    private static final float CHARGE_EASE_TICKS = 12.0F;

    private ManaShieldClientState() {}

    public static void set(final UUID playerId, final boolean enabled, final float charge) {
        final ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        final long now = level.m_46467_();
        final Shield shield = SHIELDS.get(playerId);
        if (!enabled) {
            // Disabling an unknown player does nothing; a known shield starts fading out.
            if (shield != null) shield.stop(now);
            return;
        }
        // A new shield begins at the given charge with nothing to ease.
        if (shield == null) SHIELDS.put(playerId, new Shield(playerId, now, charge));
        else {
            shield.resume(now, charge);
        }
    }

    /** Drops finished shields against the caller's game time and returns the remaining ones. */
    public static Collection<Shield> activeShields(final long gameTime) {
        if (SHIELDS.isEmpty()) return Collections.emptyList();
        // Pruning happens on read, and the returned collection is a live view of the map, not a
        // copy.
        SHIELDS.values().removeIf(shield -> shield.shouldDrop(gameTime));
        return SHIELDS.values();
    }

    public static void clearAll() {
        SHIELDS.clear();
    }
}
