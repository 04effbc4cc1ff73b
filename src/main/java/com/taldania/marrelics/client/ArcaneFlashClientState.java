/*
 * Keeps a bounded list of arcane flashes on the client, fills it from incoming packets and, each
 * client tick, prunes expired flashes, then updates and spawns particles for each survivor. A
 * caster flash follows its caster's entity until its crack tick and then freezes in place. An
 * impact flash (kind 1) is frozen from the start and has no charge. All timing is measured against
 * crackTick: ages are negative during the charge, zero at the crack and positive afterwards.
 * activeFlashes and waveRadius are public, so other code can read the same flashes and the same
 * wave size.
 */
package com.taldania.marrelics.client;

import com.taldania.marrelics.network.packet.ArcaneFlashS2CPacket;
import com.taldania.marrelics.registry.ModParticles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side bookkeeping for arcane flashes: keeps the active flashes,
 * follows their casters until the crack and spawns their particles.
 */
public final class ArcaneFlashClientState {
    /** Ticks a flash stays alive after the crack. */
    public static final int LIFE_TICKS = 34;
    /** Ticks an impact flash stays alive. */
    public static final int IMPACT_LIFE_TICKS = 6;
    /** Ticks the wave front takes to reach its full radius. */
    public static final float EXPAND_TICKS = 11f;
    /**
     * When the list is full, accept evicts index 0, the oldest flash, so a thirteenth flash pushes
     * out the first.
     */
    private static final int MAX_FLASHES = 12;

    /**
     * One flash: kind 1 marks an impact and any other kind a caster flash; x, y, z hold the last
     * position taken from the caster and stop changing once frozen is set.
     */
    public static final class Flash {
        private final int kind;
        private final int entityId;
        private double x;
        private double y;
        private double z;
        private final float radius;
        private final long crackTick;
        private final int chargeTicks;
        /**
         * Once true, follow stops updating the position and origin returns the stored coordinates
         * instead of looking up the entity.
         */
        private boolean frozen;

        Flash(int kind, int entityId, double x, double y, double z, float radius, long crackTick,
                int chargeTicks) {
            this.kind = kind;
            this.entityId = entityId;
            this.x = x;
            this.y = y;
            this.z = z;
            this.radius = radius;
            this.crackTick = crackTick;
            this.chargeTicks = chargeTicks;
        }

        public int kind() { return kind; }

        public boolean isImpact() {
            return kind == 1;
        }

        /**
         * activeFlashes drops a flash once now - crackTick exceeds this value, so a caster flash
         * survives from its creation through crackTick + 34 inclusive.
         */
        public int life() {
            return isImpact() ? IMPACT_LIFE_TICKS : LIFE_TICKS;
        }

        /** Tracks the caster's position until the crack, then freezes it. */
        void follow(ClientLevel level, long now) {
            if (frozen) {
                return;
            }
            // If the caster can't be found, the last stored position is kept, and freezing below
            // still happens on time.
            Entity source = level.m_6815_(entityId);
            if (source != null) {
                x = source.m_20185_();
                y = source.m_20186_();
                z = source.m_20189_();
            }
            // Freezing comes after the position update, so on the crack tick the stored point is
            // where the caster stood at the crack.
            if (now >= crackTick) {
                frozen = true;
            }
        }

        /**
         * While unfrozen and the caster exists, returns the caster's position interpolated by
         * partialTick; otherwise it returns the stored point.
         */
        public Vec3 origin(ClientLevel level, float partialTick) {
            if (!frozen) {
                Entity source = level.m_6815_(entityId);
                if (source != null) {
                    return source.m_20318_(partialTick);
                }
            }
            return new Vec3(x, y, z);
        }

        /** Render age in ticks, crackTick 0. May be negative during the charge window. */
        public float age(long now, float partialTick) {
            // Example: with chargeTicks 10, at the arrival tick and partialTick 0.5 the age is -10
            // + 0.5 = -9.5.
            return (float) (now - crackTick) + partialTick;
        }

        public float radius() {
            return radius;
        }

        public int chargeTicks() {
            return chargeTicks;
        }

        public long seed() {
            // Depends only on crackTick and entityId, so every call for the same flash returns the
            // same seed; impact flashes use entityId -1.
            return crackTick * 7919L + entityId * 104729L;
        }

        /**
         * Spawns this tick's particles: a short rift puff for impacts; otherwise
         * the charge before the crack, the burst at the crack, the expanding
         * wave and the settling cloud afterwards.
         */
        void particles(ClientLevel level, long tick) {
            // The phase is chosen by whole-tick age: impacts act only at age 0; caster flashes
            // charge below 0, burst at 0, expand for 1 to 11 and settle for 12 to 34. The stored
            // x, y, z are used rather than an interpolated origin.
            long age = tick - crackTick;
            RandomSource random = level.f_46441_;
            Vec3 origin = new Vec3(x, y, z);
            if (isImpact()) {
                // The impact puff spawns only when this is called with tick equal to crackTick; if
                // no such call happens, it never appears.
                if (age != 0) {
                    return;
                }
                for (int i = 0; i < 5; i++) {
                    Vec3 at = origin.m_82549_(gauss(random, 0.35));
                    level.m_7106_(ModParticles.ARCANE_RIFT.get(),
                            at.f_82479_, at.f_82480_, at.f_82481_, 0, 0, 0);
                }
                return;
            }
            Vec3 chest = origin.m_82520_(0, 1.1, 0);
            if (age < 0) {
                // Charge window.
                // Motes rising from a disc around the feet.
                for (int i = 0; i < 3; i++) {
                    Vec3 foot = disc(random, origin, 1.7);
                    level.m_7106_(ModParticles.ARCANE_MOTE.get(),
                            foot.f_82479_, foot.f_82480_ + 0.05, foot.f_82481_,
                            0, 0.05 + random.m_188500_() * 0.05, 0);
                }
                // Motes pulled in toward the chest.
                for (int i = 0; i < 2; i++) {
                    Vec3 out = chest.m_82549_(gauss(random, 1.4));
                    // Velocity is 11% of the offset back toward the chest, so each mote drifts
                    // inward.
                    Vec3 pull = chest.m_82546_(out).m_82490_(0.11);
                    level.m_7106_(ModParticles.ARCANE_MOTE.get(),
                            out.f_82479_, out.f_82480_, out.f_82481_, pull.f_82479_, pull.f_82480_, pull.f_82481_);
                }
                // Rift puffs appear on even charge ages only, e.g. -4 and -2 but not -3.
                if ((age & 1) == 0) {
                    Vec3 at = around(random, origin, 0.7, 1.8, 0.3, 1.9);
                    level.m_7106_(ModParticles.ARCANE_RIFT.get(),
                            at.f_82479_, at.f_82480_, at.f_82481_, 0, 0, 0);
                }
                return;
            }
            if (age == 0) {
                // The crack.
                // Shards from the chest.
                for (int i = 0; i < 24; i++) {
                    Vec3 v = gauss(random, 0.35);
                    level.m_7106_(ModParticles.ARCANE_SHARD.get(),
                            chest.f_82479_, chest.f_82480_, chest.f_82481_, v.f_82479_, v.f_82480_, v.f_82481_);
                }
                // Motes with them.
                for (int i = 0; i < 24; i++) {
                    Vec3 v = gauss(random, 0.12);
                    level.m_7106_(ModParticles.ARCANE_MOTE.get(),
                            chest.f_82479_, chest.f_82480_, chest.f_82481_, v.f_82479_, v.f_82480_, v.f_82481_);
                }
                // Rift puff around the feet.
                for (int i = 0; i < 14; i++) {
                    Vec3 at = around(random, origin, 0.6, 2.4, 0.2, 2.4);
                    level.m_7106_(ModParticles.ARCANE_RIFT.get(),
                            at.f_82479_, at.f_82480_, at.f_82481_, 0, 0, 0);
                }
                return;
            }
            // The long age is compared with the float 11, so ages 1 through 11 take this branch.
            if (age <= EXPAND_TICKS) {
                // Each particle in this branch sits on the same shell, whose distance is the eased
                // radius for this age.
                double wave = waveRadius(radius, age);
                // Rifts on the upper half of the expanding shell, drifting outward.
                for (int i = 0; i < 6; i++) {
                    Vec3 direction = upperHemisphere(random, 0.08, 0.95);
                    Vec3 at = origin.m_82549_(direction.m_82490_(wave));
                    level.m_7106_(ModParticles.ARCANE_RIFT.get(),
                            at.f_82479_, at.f_82480_, at.f_82481_,
                            direction.f_82479_ * 0.03, direction.f_82480_ * 0.03, direction.f_82481_ * 0.03);
                }
                // Ground ring of motes at the wave front.
                for (int i = 0; i < 8; i++) {
                    double angle = random.m_188500_() * Math.PI * 2;
                    double cos = Math.cos(angle);
                    double sin = Math.sin(angle);
                    level.m_7106_(ModParticles.ARCANE_MOTE.get(),
                            origin.f_82479_ + cos * wave, origin.f_82480_ + 0.12, origin.f_82481_ + sin * wave,
                            cos * 0.08, 0.05, sin * 0.08);
                }
                // Runes along the wave front.
                for (int i = 0; i < 3; i++) {
                    double angle = random.m_188500_() * Math.PI * 2;
                    double cos = Math.cos(angle);
                    double sin = Math.sin(angle);
                    level.m_7106_(ModParticles.ECLIPSE_RUNE.get(),
                            origin.f_82479_ + cos * wave, origin.f_82480_ + 0.5 + random.m_188500_() * 1.3,
                            origin.f_82481_ + sin * wave,
                            cos * 0.05, 0.02, sin * 0.05);
                }
                return;
            }
            // Ages 12 through 34 inclusive; later ticks spawn nothing.
            if (age <= LIFE_TICKS) {
                // Settling: motes drift down, with an occasional rift.
                for (int i = 0; i < 2; i++) {
                    Vec3 at = disc(random, origin, radius * 0.9)
                            .m_82520_(0, 1.5 + random.m_188500_() * 1.5, 0);
                    level.m_7106_(ModParticles.ARCANE_MOTE.get(),
                            at.f_82479_, at.f_82480_, at.f_82481_, 0, -0.045, 0);
                }
                // Extra rifts fall on ages 12, 15, 18 and so on up to 33.
                if (age % 3 == 0) {
                    Vec3 at = disc(random, origin, radius * 0.8)
                            .m_82520_(0, 0.4 + random.m_188500_() * 2.0, 0);
                    level.m_7106_(ModParticles.ARCANE_RIFT.get(),
                            at.f_82479_, at.f_82480_, at.f_82481_, 0, 0, 0);
                }
            }
        }

        /**
         * Three independent standard normal components scaled together, giving a scatter with a
         * spread of about scale around zero.
         */
        private static Vec3 gauss(RandomSource random, double scale) {
            return new Vec3(random.m_188583_(), random.m_188583_(), random.m_188583_())
                    .m_82490_(scale);
        }

        /** Uniform disc at {@code origin}'s height. */
        private static Vec3 disc(RandomSource random, Vec3 origin, double reach) {
            double angle = random.m_188500_() * Math.PI * 2;
            // The square root spreads points evenly by area; without it they would bunch near the
            // centre.
            double distance = Math.sqrt(random.m_188500_()) * reach;
            return origin.m_82520_(Math.cos(angle) * distance, 0, Math.sin(angle) * distance);
        }

        /** Random point in a horizontal ring band [near, far], height offset in [low, high]. */
        private static Vec3 around(RandomSource random, Vec3 origin, double near, double far,
                double low, double high) {
            double angle = random.m_188500_() * Math.PI * 2;
            // Distance is linear in the random value, so points are denser toward the inner edge
            // of the band.
            double distance = near + random.m_188500_() * (far - near);
            return origin.m_82520_(Math.cos(angle) * distance,
                    low + random.m_188500_() * (high - low),
                    Math.sin(angle) * distance);
        }

        /** Uniform horizontal angle, uniform-in-height in [lowestY, highestY]. */
        private static Vec3 upperHemisphere(RandomSource random, double lowestY, double highestY) {
            double up = lowestY + random.m_188500_() * (highestY - lowestY);
            // The horizontal length makes the vector unit length; max keeps the root from going
            // negative if up exceeds 1.
            double flat = Math.sqrt(Math.max(0, 1 - up * up));
            double angle = random.m_188500_() * Math.PI * 2;
            return new Vec3(Math.cos(angle) * flat, up, Math.sin(angle) * flat);
        }
    }

    /**
     * Compound steps (check size then remove, prune then copy) lock the list itself, which is the
     * lock the synchronized wrapper uses for its own calls.
     */
    private static final List<Flash> FLASHES = Collections.synchronizedList(new ArrayList<>());

    private ArcaneFlashClientState() {
    }

    public static void accept(ArcaneFlashS2CPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Without a loaded level the packet is dropped.
        if (level == null) {
            return;
        }
        Flash flash;
        // The impact is placed at the packet's coordinates, cracks at the current game time and is
        // frozen at once, so its entity id of -1 is never looked up.
        if (packet.kind() == 1) {
            flash = new Flash(packet.kind(), -1, packet.x(), packet.y(), packet.z(),
                    packet.radius(), level.m_46467_(), 0);
            flash.frozen = true;
        } else {
            Entity source = level.m_6815_(packet.entityId());
            // A caster flash whose caster isn't loaded on this client is discarded.
            if (source == null) {
                return;
            }
            // The crack is scheduled chargeTicks ahead: arriving at tick 1000 with charge 15 gives
            // crackTick 1015 and charge particles for ticks 1000 to 1014.
            flash = new Flash(packet.kind(), source.m_19879_(),
                    source.m_20185_(), source.m_20186_(), source.m_20189_(),
                    packet.radius(), level.m_46467_() + packet.chargeTicks(), packet.chargeTicks());
        }
        synchronized (FLASHES) {
            if (FLASHES.size() >= MAX_FLASHES) {
                FLASHES.remove(0);
            }
            FLASHES.add(flash);
        }
    }

    /** Drops expired flashes and returns a snapshot of the ones still alive at {@code now}. */
    public static List<Flash> activeFlashes(long now) {
        synchronized (FLASHES) {
            // Returning early skips the removal pass and the copy when nothing is stored.
            if (FLASHES.isEmpty()) {
                return Collections.emptyList();
            }
            FLASHES.removeIf(flash -> now - flash.crackTick > flash.life());
            // The copy lets callers iterate outside the lock while accept keeps adding to the
            // list.
            return List.copyOf(FLASHES);
        }
    }

    public static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || mc.m_91104_()) {
            return;
        }
        long now = level.m_46467_();
        for (Flash flash : activeFlashes(now)) {
            // follow runs before particles so this tick's spawns use the updated point, and the
            // crack burst uses the frozen position.
            flash.follow(level, now);
            flash.particles(level, now);
        }
    }

    public static void clearAll() {
        synchronized (FLASHES) {
            FLASHES.clear();
        }
    }

    /**
     * World radius of the expanding front, given the age in ticks
     * since the crack. Eases out.
     */
    public static double waveRadius(float radius, float age) {
        // Example: radius 8, age 5.5 gives expand 0.5 and eased 1 - 0.5^2.6 ≈ 0.835, so about
        // 6.68; negative ages give 0 and ages of 11 or more give the full radius.
        float expand = Mth.m_14036_(age / EXPAND_TICKS, 0.0f, 1.0f);
        double eased = 1.0 - Math.pow(1.0 - expand, 2.6);
        return radius * eased;
    }
}
