package com.taldania.marrelics.client;

import com.taldania.marrelics.client.render.IllusionCapeSparks;
import com.taldania.marrelics.client.render.IllusionCapeVisuals;
import com.taldania.marrelics.entity.IllusionEntity;
import com.taldania.marrelics.registry.ModParticles;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Purely cosmetic, client-side state for the illusion cloak.
 *
 * <p><b>The flicker.</b> When a wearer's image tears — a dodge, a new illusion, or an idle
 * sputter — {@link #trigger} stamps them with a {@link Tear}, and {@link #tear} turns it into a
 * short per-tick envelope for {@link IllusionCapeVisuals}. A tear also fires the render-side
 * {@link IllusionCapeSparks} and queues a particle burst.
 *
 * <p><b>The shed & smoulder ({@link #onClientTick})</b> drips spark particles from the hem, more
 * while the wearer moves, and drifts occasional embers off a cloak while the wearer sprints; on a
 * tear it drops a burst of sparks from the hem and the brooch.
 *
 * <p>Idle tears are scheduled per wearer against the level game time, and nothing advances while
 * the game is paused.
 */
@Mod.EventBusSubscriber(modid = "marrelics", value = Dist.CLIENT)
public final class IllusionCapeClientState {

    /**
     * Piecewise tear curve, one value per tick: a sharp drop, a reversed over-shoot, a decaying
     * settle, then a faint secondary flicker. Peaks at 1.0, scaled by the tear's {@code power}.
     */
    private static final float[] BEATS = {
            0.35F, 0.0F, 0.80F, 1.00F, 0.00F, 0.95F, 0.70F, 0.00F, 0.50F, 0.25F, 0.00F, 0.15F
    };

    /** Idle tear interval, in ticks (~7–16 s). */
    private static final int IDLE_MIN = 140;
    private static final int IDLE_MAX = 320;

    /** Minimum ticks between two tears of the same wearer. */
    private static final int COOLDOWN = 20;

    /** Per wearer, per client tick: chance of a single ember while sprinting. */
    private static final float EMBER_CHANCE = 0.12F;
    /** Per wearer, per client tick: chance of an ember burst while sprinting. */
    private static final float EMBER_BURST_CHANCE = 0.025F;
    /** Anchors older than this many ticks fall back to an estimated position. */
    private static final int FRESH_TICKS = 3;
    /** 40 blocks squared. */
    private static final double RANGE_SQR = 40.0 * 40.0;

    private record Tear(long start, float power) {}

    private record Anchors(Vec3 brooch, List<Vec3> hem, long broochTime, long hemTime) {}

    private static final Map<UUID, Tear> TEARS = new HashMap<>();
    /** Per wearer: game time of the next idle tear. */
    private static final Map<UUID, Long> NEXT_IDLE = new HashMap<>();
    /** Per wearer: latest brooch and hem positions passed to {@link #note}. */
    private static final Map<UUID, Anchors> ANCHORS = new HashMap<>();
    /** Wearers whose fresh tear still has to release its particle burst. */
    private static final Set<UUID> BURSTS = new HashSet<>();
    /** Illusion entity ids seen last tick — a new id may trigger a tear. */
    private static final Set<Integer> REFLECTIONS = new HashSet<>();

    private IllusionCapeClientState() {}

    /**
     * The tear envelope for {@code entity} at the given partial tick — {@code 0} out of a tear,
     * otherwise the piecewise value scaled by its power.
     */
    public static float tear(Entity entity, float partialTick) {
        Tear tear = TEARS.get(entity.m_20148_());
        if (tear == null) return 0.0F;
        // The beat index counts whole ticks since the tear started, with partialTick making it
        // step mid-frame. For example, start 1000, game time 1004 and partial 0.6 give beat 4.
        int beat = (int) Math.floor(entity.m_9236_().m_46467_() - tear.start + partialTick);
        // A negative beat can occur if the level time runs behind the stored start. Past the end
        // of BEATS the tear has finished and the envelope is zero.
        if (beat < 0 || beat >= BEATS.length) return 0.0F;
        return BEATS[beat] * tear.power;
    }

    /**
     * A pseudo-random value in [-1, 1) for {@code entity}, stable within one tear beat and varied
     * by {@code salt}. Zero when no tear is stored for the entity.
     */
    public static float jitter(Entity entity, float partialTick, int salt) {
        Tear tear = TEARS.get(entity.m_20148_());
        if (tear == null) return 0.0F;
        long tick = (long) Math.floor(entity.m_9236_().m_46467_() - tear.start + partialTick);
        // Mixing start, beat and salt makes the value change only when the beat changes, so the
        // jitter holds steady across frames within one tick.
        long h = tear.start * 0x9E3779B97F4A7C15L ^ tick * 0xC2B2AE3D27D4EB97L ^ salt * 0x165667B19E3779F9L;
        h ^= h >>> 29;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 32;
        // Ten low bits give 0 to 1023; dividing by 511.5 and subtracting 1 maps that onto roughly
        // -1 to just under 1.
        return (float) (h & 0x3FF) / 511.5F - 1.0F;
    }

    /**
     * Stamps a tear on the wearer — ignored while a previous tear is younger than
     * {@link #COOLDOWN}. The particle burst itself is released by the tick loop.
     */
    public static void trigger(UUID owner, float power) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        Player player = level.m_46003_(owner);
        if (player == null) return;
        if (!IllusionCapeVisuals.shows(player)) return;
        long gt = level.m_46467_();
        Tear running = TEARS.get(owner);
        // The cooldown is measured from the last accepted tear, so a call that falls inside it
        // does not extend it.
        if (running != null && gt - running.start < COOLDOWN) return;
        // Power is capped at 1 but never raised, so a negative or very small power is stored as
        // given.
        TEARS.put(owner, new Tear(gt, Math.min(1.0F, power)));
        // The tick loop sees this flag and releases the burst.
        BURSTS.add(owner);
        IllusionCapeSparks.fire(owner, 3);
        // Re-arm this wearer's idle schedule.
        NEXT_IDLE.put(owner, gt + idle(level.f_46441_));
    }

    /** A dodge tears the cloak at a fixed power. */
    public static void onDodge(UUID dodger) {
        trigger(dodger, 0.85F);
    }

    /** Records the latest brooch and hem positions; a null argument keeps the previous value. */
    public static void note(LivingEntity owner, Vec3 brooch, List<Vec3> hem) {
        long gt = owner.m_9236_().m_46467_();
        Anchors old = ANCHORS.get(owner.m_20148_());
        // The missing-time default is half of Long.MIN_VALUE, so "gt - time" cannot overflow and
        // stays far above FRESH_TICKS. A fallback anchor therefore always counts as stale.
        ANCHORS.put(owner.m_20148_(), new Anchors(
                brooch != null ? brooch : (old != null ? old.brooch() : null),
                hem != null ? hem : (old != null ? old.hem() : null),
                brooch != null ? gt : (old != null ? old.broochTime() : Long.MIN_VALUE / 2),
                hem != null ? gt : (old != null ? old.hemTime() : Long.MIN_VALUE / 2)));
    }

    /** {@code count} spark(s) off the hem. */
    public static void shed(Player player, int count) {
        if (!(player.m_9236_() instanceof ClientLevel level)) {
            return;
        }
        RandomSource random = level.f_46441_;
        for (int i = 0; i < count; i++) {
            Vec3 p = hemPoint(player, random);
            level.m_7106_(ModParticles.ILLUSION_CAPE_SPARK.get(),
                    p.f_82479_ + (random.m_188500_() - 0.5) * 0.08,
                    p.f_82480_ + (random.m_188500_() - 0.5) * 0.08,
                    p.f_82481_ + (random.m_188500_() - 0.5) * 0.08,
                    (random.m_188500_() - 0.5) * 0.03,
                    0.005 + random.m_188500_() * 0.030,
                    (random.m_188500_() - 0.5) * 0.03);
        }
    }

    /** {@code count} drifting ember(s) off the hem. */
    public static void smoulder(Player player, int count) {
        if (!(player.m_9236_() instanceof ClientLevel level)) {
            return;
        }
        RandomSource random = level.f_46441_;
        for (int i = 0; i < count; i++) {
            Vec3 p = hemPoint(player, random);
            level.m_7106_(ModParticles.ILLUSION_CAPE_EMBER.get(),
                    p.f_82479_ + (random.m_188500_() - 0.5) * 0.05,
                    p.f_82480_ + (random.m_188500_() - 0.5) * 0.05,
                    p.f_82481_ + (random.m_188500_() - 0.5) * 0.05,
                    (random.m_188500_() - 0.5) * 0.02,
                    0.004 + random.m_188500_() * 0.016,
                    (random.m_188500_() - 0.5) * 0.02);
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Work only in the END phase so that it runs once per client tick rather than twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            // With no level loaded every map is emptied, so a new world starts without old wearers
            // or old entity ids.
            clearAll();
            return;
        }
        if (minecraft.m_91104_()) {
            // Nothing advances while paused.
            return;
        }

        long gt = level.m_46467_();
        RandomSource random = level.f_46441_;
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();

        // An illusion id not seen last tick may tear its owner's cloak; ids are diffed against the previous tick.
        Set<Integer> reflections = new HashSet<>();
        for (Entity entity : level.m_104735_()) {
            if (!(entity instanceof IllusionEntity illusion)) {
                continue;
            }
            reflections.add(entity.m_19879_());
            // An id that was already seen is skipped, so each illusion triggers at most once while
            // it remains loaded.
            if (REFLECTIONS.contains(entity.m_19879_())) {
                continue;
            }
            UUID owner = illusion.m_21805_();
            if (owner == null) {
                continue;
            }
            // The id is recorded only after an owner has been found, so an illusion without an
            // owner is checked again on later ticks.
            REFLECTIONS.add(entity.m_19879_());
            // Only a freshly spawned illusion tears, not one that merely came into view.
            if (entity.f_19797_ <= 10) {
                trigger(owner, illusion.isEcho() ? 0.60F : 1.0F);
            }
        }
        // Ids that left the level are dropped. A reused id can then count as new again.
        REFLECTIONS.retainAll(reflections);

        Set<UUID> present = new HashSet<>();
        for (AbstractClientPlayer player : level.m_6907_()) {
            UUID id = player.m_20148_();
            if (!IllusionCapeVisuals.shows(player)) {
                continue;
            }
            // Wearers farther than 40 blocks from the camera are not added to present, so the
            // cleanup below forgets their state.
            if (player.m_20238_(camera) > RANGE_SQR) {
                continue;
            }
            present.add(id);

            // Idle tears: schedule one for a newly seen wearer, fire it once it is due.
            Long next = NEXT_IDLE.get(id);
            if (next == null) {
                NEXT_IDLE.put(id, gt + idle(random));
            } else if (gt >= next) {
                // trigger re-arms NEXT_IDLE. If trigger returns early (cooldown or not shown), the
                // due time stays in the past and the tear is retried every tick.
                trigger(id, 0.55F + random.m_188501_() * 0.25F);
            }

            // A pending tear releases its burst (hem sparks + brooch flare), except for the local player in first person.
            boolean inFirstPerson = player == minecraft.f_91074_
                    && minecraft.f_91066_.m_92176_().m_90612_();
            // remove is called before the first-person test, so in first person the burst is
            // consumed and dropped rather than kept.
            if (BURSTS.remove(id) && !inFirstPerson) {
                Tear tear = TEARS.get(id);
                // 0.6 is only used if the tear was already removed. Power 1 gives 12 sparks and 7
                // flares.
                float power = tear != null ? tear.power : 0.6F;
                shed(player, 5 + Math.round(power * 7.0F));
                flare(level, player, 3 + Math.round(power * 4.0F));
            }

            double dist = Math.hypot(player.m_20185_() - player.f_19854_, player.m_20189_() - player.f_19856_);
            // Horizontal speed is capped at 0.4 blocks per tick: standing still gives 0.04, while
            // 0.4 or more gives 0.6.
            float shedChance = 0.04F + 1.4F * (float) Math.min(dist, 0.4);
            if (inFirstPerson) {
                shedChance *= 0.15F; // only the occasional spark in view
            }
            if (random.m_188501_() < shedChance) {
                shed(player, 1);
            }

            // Embers while sprinting in a cloak that fits the body; skipped in first person like the burst.
            if (!inFirstPerson && player.m_20142_() && IllusionCapeVisuals.clothFits(player)) {
                if (random.m_188501_() < EMBER_CHANCE) {
                    smoulder(player, 1);
                }
                if (random.m_188501_() < EMBER_BURST_CHANCE) {
                    smoulder(player, 2 + random.m_188503_(2));
                }
            }
        }

        // Free finished tears and forget wearers that are no longer present.
        TEARS.entrySet().removeIf(entry ->
                gt - entry.getValue().start > BEATS.length || !present.contains(entry.getKey()));
        NEXT_IDLE.keySet().retainAll(present);
        ANCHORS.keySet().retainAll(present);
        BURSTS.retainAll(present);
    }

    /** Drops all tracked wearers and tears. */
    public static void clearAll() {
        TEARS.clear();
        NEXT_IDLE.clear();
        ANCHORS.clear();
        BURSTS.clear();
        REFLECTIONS.clear();
    }

    /** Random idle-tear interval between {@link #IDLE_MIN} and {@link #IDLE_MAX} ticks. */
    private static int idle(RandomSource random) {
        // nextInt's bound is exclusive, so the +1 makes IDLE_MAX itself reachable: 140 to 320
        // inclusive.
        return IDLE_MIN + random.m_188503_(IDLE_MAX - IDLE_MIN + 1);
    }

    /** A burst of sparks flying out from the brooch. */
    private static void flare(ClientLevel level, Player player, int count) {
        RandomSource random = level.f_46441_;
        Vec3 p = broochPoint(player);
        for (int i = 0; i < count; i++) {
            double azimuth = random.m_188500_() * Math.PI * 2.0;
            // Elevation runs from -0.35π to 0.65π, so the sparks lean upward.
            double elevation = (random.m_188500_() - 0.35) * Math.PI;
            double speed = 0.05 + random.m_188500_() * 0.07;
            level.m_7106_(ModParticles.ILLUSION_CAPE_SPARK.get(), p.f_82479_, p.f_82480_, p.f_82481_,
                    Math.cos(azimuth) * Math.cos(elevation) * speed,
                    Math.sin(elevation) * speed,
                    Math.sin(azimuth) * Math.cos(elevation) * speed);
        }
    }

    /** The brooch position from fresh anchors, otherwise estimated from the body rotation. */
    private static Vec3 broochPoint(Player player) {
        Anchors anchors = ANCHORS.get(player.m_20148_());
        long gt = player.m_9236_().m_46467_();
        // Anchors older than FRESH_TICKS are not used, so that a wearer who is no longer rendered
        // does not emit from a stale place.
        if (anchors != null && anchors.brooch() != null && gt - anchors.broochTime() <= FRESH_TICKS) {
            return anchors.brooch();
        }
        double yaw = Math.toRadians(player.f_20883_);
        double side = IllusionCapeVisuals.onLeftShoulder(player) ? 1.0 : -1.0;
        // Offsets are 0.22 sideways toward the shoulder and 0.24 along the body yaw. The height is
        // lower while crouching.
        return player.m_20182_().m_82520_(
                Math.cos(yaw) * 0.22 * side - Math.sin(yaw) * 0.24,
                player.m_6047_() ? 1.12 : 1.32,
                Math.sin(yaw) * 0.22 * side + Math.cos(yaw) * 0.24);
    }

    /** A random fresh hem point (falls back to an estimate if the anchors are stale). */
    private static Vec3 hemPoint(Player player, RandomSource random) {
        Anchors anchors = ANCHORS.get(player.m_20148_());
        long gt = player.m_9236_().m_46467_();
        if (anchors != null && anchors.hem() != null && !anchors.hem().isEmpty()
                && gt - anchors.hemTime() <= FRESH_TICKS) {
            // An empty hem list falls through to the estimate, because picking from it would fail.
            return anchors.hem().get(random.m_188503_(anchors.hem().size()));
        }
        double yaw = Math.toRadians(player.f_20883_);
        double side = IllusionCapeVisuals.onLeftShoulder(player) ? 1.0 : -1.0;
        double f = random.m_188500_();
        // f sweeps the hem from 0.30 to the wearer's side over to 0.25 past the centre, dropping
        // from 0.75 to 0.35 in height as it goes.
        double outward = side * (0.30 - 0.55 * f);
        return player.m_20182_().m_82520_(
                Math.cos(yaw) * outward + Math.sin(yaw) * 0.30,
                0.75 - 0.40 * f,
                Math.sin(yaw) * outward - Math.cos(yaw) * 0.30);
    }
}
