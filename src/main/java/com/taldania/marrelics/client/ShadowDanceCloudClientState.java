/*
 * Keeps one shadow cloud per owner UUID on the client, fed by packets. accept creates, updates or
 * stops a cloud, and activeClouds prunes finished ones and returns the rest. Each Cloud keeps its
 * last two streamed positions so it can interpolate between updates. It also keeps a five-stage
 * wake chain that follow eases toward an anchor, plus a pool GroundAnchor for callers. A cloud
 * that goes 8 ticks without an update starts fading out.
 */
package com.taldania.marrelics.client;

import com.taldania.marrelics.network.packet.ShadowDanceCloudS2CPacket;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class ShadowDanceCloudClientState {

    private ShadowDanceCloudClientState() {
    }

    public static final int FADE_IN_TICKS = 8;

    public static final int FADE_OUT_TICKS = 14;

    /**
     * A gap of more than 8 ticks since the last update, or a negative gap, starts the fade.
     */
    private static final int STALE_TICKS = 8;

    private static final int WAKE_STAGES = 5;
    /**
     * Per-stage easing rate. follow indexes it by stage, so it needs WAKE_STAGES entries.
     */
    private static final double[] WAKE_RATE = { 1.4, 1.5, 1.5, 1.5, 1.5 };

    /**
     * New owners are refused once 32 clouds exist. Existing clouds still update.
     */
    private static final int MAX_CLOUDS = 32;

    private static final Map<UUID, Cloud> CLOUDS = new ConcurrentHashMap<>();

    public static void accept(ShadowDanceCloudS2CPacket packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        long now = level.m_46467_();
        Cloud cloud = CLOUDS.get(packet.owner());

        if (!packet.active()) {
            if (cloud != null) {
                cloud.stop(now);
            }
            return;
        }

        if (cloud == null) {
            if (CLOUDS.size() >= MAX_CLOUDS) {
                return;
            }
            // A new cloud is updated in this same call, so its previousStreamed stays null until
            // the second packet.
            cloud = new Cloud(packet.owner(), now);
            CLOUDS.put(packet.owner(), cloud);
        }
        cloud.update(packet.position(), now);
    }

    public static Collection<Cloud> activeClouds(long gameTime) {
        if (CLOUDS.isEmpty()) {
            return Collections.emptyList();
        }
        CLOUDS.values().removeIf(cloud -> cloud.shouldDrop(gameTime));
        return CLOUDS.values();
    }

    public static void clearAll() {
        CLOUDS.clear();
    }

    public static final class Cloud {

        private final UUID owner;

        /**
         * Derived from the owner's UUID hash, so it stays the same for an owner across clouds.
         */
        private final int seed;

        private final long startTick;

        private Vec3 streamed;

        private Vec3 previousStreamed;

        /**
         * Tick at which streamed arrived. It is the base for interpolation and staleness.
         */
        private long lastUpdateTick;

        private long stopTick = -1L;

        private final Vec3[] wake = new Vec3[WAKE_STAGES];

        private double lastFollowTime = Double.NaN;

        private final GroundAnchor poolAnchor = new GroundAnchor(11.0, 7.0);

        Cloud(UUID owner, long startTick) {
            this.owner = owner;
            this.seed = owner.hashCode();
            this.startTick = startTick;
        }

        public UUID owner() {
            return owner;
        }

        public int seed() {
            return seed;
        }

        public GroundAnchor poolAnchor() {
            return poolAnchor;
        }

        /**
         * Returns the latest position, possibly null, until two are known. Otherwise it blends
         * over one tick after lastUpdateTick: half a tick in gives the midpoint, and later times
         * hold at streamed.
         */
        public Vec3 streamedPosition(double time) {
            if (streamed == null || previousStreamed == null) {
                return streamed;
            }
            double part = Mth.m_14008_(time - lastUpdateTick, 0.0, 1.0);
            return new Vec3(
                    previousStreamed.f_82479_ + (streamed.f_82479_ - previousStreamed.f_82479_) * part,
                    previousStreamed.f_82480_ + (streamed.f_82480_ - previousStreamed.f_82480_) * part,
                    previousStreamed.f_82481_ + (streamed.f_82481_ - previousStreamed.f_82481_) * part);
        }

        /**
         * Uses the wake head once follow has run, and otherwise the raw streamed position.
         */
        public Vec3 center() {
            return wake[0] != null ? wake[0] : streamed;
        }

        void update(Vec3 position, long gameTime) {
            previousStreamed = streamed;
            streamed = position;
            lastUpdateTick = gameTime;
            stopTick = -1L;
        }

        void stop(long gameTime) {
            if (stopTick < 0L) {
                stopTick = gameTime;
            }
        }

        boolean shouldDrop(long gameTime) {

            // No updates for a while (or time went backwards): start fading out.
            long sinceUpdate = gameTime - lastUpdateTick;
            // Both staleness and a clock running backwards start the fade.
            if (stopTick < 0L && (sinceUpdate > STALE_TICKS || sinceUpdate < 0L)) {
                stopTick = gameTime;
            }
            // The cloud is dropped after FADE_OUT_TICKS, or at once if the clock is now before
            // stopTick.
            return stopTick >= 0L && (gameTime - stopTick >= FADE_OUT_TICKS || gameTime < stopTick);
        }

        /**
         * Same fade scheme as intensity elsewhere: age 4 gives 0.5, and the fade-out lasts 14
         * ticks.
         */
        public float density(long gameTime, float partialTick) {
            float age = (gameTime - startTick) + partialTick;
            float gathered = Mth.m_14036_(age / FADE_IN_TICKS, 0.0f, 1.0f);
            if (stopTick < 0L) {
                return gathered;
            }
            float left = 1.0f - ((gameTime - stopTick) + partialTick) / FADE_OUT_TICKS;
            return gathered * Mth.m_14036_(left, 0.0f, 1.0f);
        }

        public void follow(Vec3 anchor, double time) {
            // The first call snaps every stage to the anchor without easing.
            if (wake[0] == null) {

                for (int i = 0; i < WAKE_STAGES; i++) {
                    wake[i] = anchor;
                }
            } else {

                // Each stage eases toward the one ahead of it, forming a trailing chain.
                double elapsed = Double.isNaN(lastFollowTime) ? 0.0
                        : Mth.m_14008_(time - lastFollowTime, 0.0, 4.0);
                Vec3 target = anchor;
                for (int i = 0; i < WAKE_STAGES; i++) {
                    // Closes a time-scaled share of the gap. With elapsed 1 and rate 1.5, step is
                    // 1 - e^-1.5, about 0.78.
                    double step = 1.0 - Math.exp(-elapsed * WAKE_RATE[i]);
                    wake[i] = wake[i].m_82549_(target.m_82546_(wake[i]).m_82490_(step));
                    // The next stage chases this stage's new position, so each later stage lags
                    // further behind.
                    target = wake[i];
                }
            }
            lastFollowTime = time;
        }

        public Vec3 wakeAt(float depth) {
            if (wake[0] == null) {
                return streamed;
            }
            // Maps depth 0 to 1 across the stages. Depth 0.6 gives 2.4, meaning 40% of the way
            // from stage 2 to stage 3.
            float scaled = Mth.m_14036_(depth, 0.0f, 1.0f) * (WAKE_STAGES - 1);
            int stage = (int) scaled;
            if (stage >= WAKE_STAGES - 1) {
                return wake[WAKE_STAGES - 1];
            }
            Vec3 from = wake[stage];
            Vec3 to = wake[stage + 1];
            double part = scaled - stage;
            return new Vec3(
                    from.f_82479_ + (to.f_82479_ - from.f_82479_) * part,
                    from.f_82480_ + (to.f_82480_ - from.f_82480_) * part,
                    from.f_82481_ + (to.f_82481_ - from.f_82481_) * part);
        }
    }
}
