/*
 * Keeps client copies of area fields keyed by entity id, driven by packets. accept creates,
 * refreshes or stops a field. Renderers call activeFields, which drops finished fields and returns
 * the live ones. Each Field computes a fade-in/fade-out intensity from its start and stop ticks
 * and hands position smoothing to a GroundAnchor. stop sets stopTick once, and a later refresh
 * clears it again.
 */
package com.taldania.marrelics.client;

import com.taldania.marrelics.network.packet.ScorchedEarthS2CPacket;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;

public final class ScorchedEarthClientState {

    private ScorchedEarthClientState() {
    }

    public static final int FADE_IN_TICKS = 8;

    public static final int FADE_OUT_TICKS = 18;

    /**
     * Only limits new fields. Once 16 are tracked, packets for new ids are ignored, but existing
     * fields still refresh.
     */
    private static final int MAX_FIELDS = 16;

    /**
     * Ticks past endTick before a field with no refresh starts fading on its own.
     */
    private static final int EXPIRY_GRACE_TICKS = 40;

    private static final double FOLLOW_RATE_HORIZONTAL = 9.0;

    private static final double FOLLOW_RATE_VERTICAL = 7.0;

    /**
     * A ConcurrentHashMap lets activeFields remove entries through the values view while accept
     * adds them, without a ConcurrentModificationException.
     */
    private static final Map<Integer, Field> FIELDS = new ConcurrentHashMap<>();

    public static void accept(ScorchedEarthS2CPacket packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        long now = level.m_46467_();
        Field field = FIELDS.get(packet.entityId());

        // An inactive packet for an unknown id does nothing. For a known field it starts the
        // fade-out if one is not already running.
        if (!packet.active()) {
            if (field != null) {
                field.stop(now);
            }
            return;
        }

        if (field == null) {
            if (FIELDS.size() >= MAX_FIELDS) {
                return;
            }
            // Example: now 1000 with 60 remaining gives endTick 1060, so self-fading would begin
            // at tick 1101.
            FIELDS.put(packet.entityId(),
                    new Field(packet.entityId(), now, now + packet.remainingTicks(), packet.radius()));
            return;
        }
        // A refresh also cancels any pending fade-out.
        field.refresh(now + packet.remainingTicks(), packet.radius());
    }

    public static Field field(int entityId) {
        return FIELDS.get(entityId);
    }

    public static Collection<Field> activeFields(long gameTime) {
        if (FIELDS.isEmpty()) {
            return Collections.emptyList();
        }
        // Pruning is a side effect of this call. The returned collection is the map's live values
        // view.
        FIELDS.values().removeIf(field -> field.shouldDrop(gameTime));
        return FIELDS.values();
    }

    public static void clearAll() {
        FIELDS.clear();
    }

    public static final class Field {

        private final int entityId;

        private final float phase;

        private final long startTick;

        private long endTick;

        private long stopTick = -1L;

        private float radius;

        private final GroundAnchor anchor = new GroundAnchor(FOLLOW_RATE_HORIZONTAL, FOLLOW_RATE_VERTICAL);

        Field(int entityId, long startTick, long endTick, float radius) {
            this.entityId = entityId;
            this.startTick = startTick;
            this.endTick = endTick;
            this.radius = radius;
            // Multiplies the id by the golden-ratio fraction, keeps the fractional part and scales
            // by 2π to get a per-field angle. For example, id 1 gives about 3.88 radians.
            this.phase = (entityId * 0.618034f % 1.0f) * 6.2831855f;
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

        public float radius() {
            return radius;
        }

        void refresh(long endTick, float radius) {
            this.endTick = endTick;
            this.radius = radius;
            this.stopTick = -1L;
        }

        public void stop(long gameTime) {
            if (stopTick < 0L) {
                stopTick = gameTime;
            }
        }

        /**
         * Can set stopTick as a side effect, so calling it advances the fade state.
         */
        boolean shouldDrop(long gameTime) {

            // A clock earlier than the start tick drops the field at once.
            if (gameTime < startTick) {
                return true;
            }

            // Without a refresh past its end, the field starts fading out on its own.
            if (stopTick < 0L && gameTime > endTick + EXPIRY_GRACE_TICKS) {
                stopTick = gameTime;
            }
            return stopTick >= 0L && gameTime - stopTick >= FADE_OUT_TICKS;
        }

        /**
         * The fade-in factor times the fade-out factor. Age 4 gives 0.5, and 9 ticks after
         * stopping halves that again.
         */
        public float intensity(long gameTime, float partialTick) {
            float age = (gameTime - startTick) + partialTick;
            float caught = Mth.m_14036_(age / FADE_IN_TICKS, 0.0f, 1.0f);
            if (stopTick < 0L) {
                return caught;
            }
            // left reaches 0 after FADE_OUT_TICKS, the same point at which shouldDrop removes the
            // field.
            float left = 1.0f - ((gameTime - stopTick) + partialTick) / FADE_OUT_TICKS;
            return caught * Mth.m_14036_(left, 0.0f, 1.0f);
        }

        public boolean burningOut() {
            return stopTick >= 0L;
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

        public boolean needsGroundProbe(long gameTime) {
            return anchor.needsGroundProbe(gameTime);
        }

        public void setGround(double y, long time) {
            anchor.setGround(y, time);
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
