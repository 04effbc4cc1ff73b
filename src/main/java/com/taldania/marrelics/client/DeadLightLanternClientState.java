package com.taldania.marrelics.client;

import com.taldania.marrelics.client.render.DeadLightLanternVisuals;
import com.taldania.marrelics.network.packet.DeadLightLanternS2CPacket;
import com.taldania.marrelics.registry.ModParticles;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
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
 * Everything that lives on a player's lantern between frames. The pose swing steps off the render-frame
 * clock, the event timers off the world clock: the server only says what happened, and this rebuilds how
 * it looks from those timers.
 */
@Mod.EventBusSubscriber(modid = "marrelics", value = Dist.CLIENT)
public final class DeadLightLanternClientState {
    /** The hover loop's twist: ±4°, one full cycle per 160 ticks. */
    private static final float HOVER_TWIST = (float) Math.toRadians(4.0);
    private static final int HOVER_TICKS = 160;
    // per-event swing kicks: outward, sideways and twist strengths
    private static final Jolt HURT = new Jolt(0.5, 0.8, 2.0);
    private static final Jolt SEVER = new Jolt(0.8, 0.5, 3.0);
    private static final Jolt SWAP = new Jolt(1.1, 1.0, 3.5);
    private static final Jolt HAUNT = new Jolt(0.9, 0.8, 4.0);
    private static final Jolt LEAP = new Jolt(0.4, 0.4, 1.5);
    private static final int JOLT_GAP_TICKS = 4;
    // idle ring pulse: every RING_GAP plus up to RING_SPREAD ticks, skipped within RING_QUIET_TICKS of
    // another moment
    private static final int RING_GAP = 120;
    private static final int RING_SPREAD = 60;
    private static final int RING_QUIET_TICKS = 40;
    // shadows are recounted every COUNT_TICKS ticks on a per-lantern stagger, and the held amount eases
    // toward the result by HOLD_RATE per tick, never a snap
    private static final int COUNT_TICKS = 10;
    private static final float HOLD_RATE = 0.06F;
    // one swirl turn per SWIRL_TICKS; a held lamp swirls faster
    private static final float SWIRL_TICKS = 60.0F;
    private static final float SWIRL_HELD = 1.5F;
    // idle mote chance per tick: normal, while shadows are held, for your own first-person lantern, and the
    // extra shadow mote while held
    private static final float MOTE_CHANCE = 0.14F;
    private static final float MOTE_HELD = 0.28F;
    private static final float MOTE_SELF = 0.03F;
    private static final float SHADOW_MOTE_HELD = 0.05F;
    private static final double MOTE_NEAR = 0.35;
    private static final double MOTE_FAR = 0.85;
    // how many motes each moment spawns
    private static final int SEVER_MOTES = 28;
    private static final int SEVER_SHADOW_MOTES = 10;
    private static final int SWAP_MOTES = 14;
    private static final int HAUNT_MOTES = 34;
    private static final int HAUNT_SHADOW_MOTES = 18;
    private static final int LEAP_MOTES = 10;
    // targets farther than this (squared) from the player get no stream
    private static final double STREAM_RANGE_SQR = 256.0;
    // how many ticks a noted core stays usable for anchoring motes
    private static final int FRESH_TICKS = 3;
    // players farther than this (squared) from the camera are not ticked
    private static final double RANGE_SQR = 2304.0;
    // the "never happened" timestamp: far in the past, yet safe to subtract from without overflow
    private static final long NEVER = Long.MIN_VALUE / 4;
    /**
     * A snapshot of one lantern's render state for this frame, handed over in one call so the renderers
     * draw from it instead of reaching back into the tables.
     */
    public record Look(float flicker, double sinceRing, double sinceSever, double sinceSwap, double sinceHaunt,
                       double sinceLeap, double sinceGone, float held, float swirl,
                       long gameTime, float partialTicks, int phase) {
    }
    /** A swing kick: the outward flick, the sideways swing, the twist. */
    private record Jolt(double out, double across, double twist) {
    }

    private static final class Lantern {
        final DeadLightLanternSwing swing = new DeadLightLanternSwing(0.36682701110839844, 0.5237410068511963);
        /** Render frame this swing last stepped on, the guard against two passes stepping twice. */
        long frame = -1;
        /** System nanos the swing last stepped at, the dt between steps on a variable clock. */
        long nanos;
        /** Game time of the last jolt, so jolts keep their gap. */
        long joltedAt = NEVER;
        boolean hurt;
        long ring = NEVER;
        long nextRing = NEVER;
        long sever = NEVER;
        long swap = NEVER;
        long haunt = NEVER;
        long leap = NEVER;
        /** Game time the last of the player's shadows disappeared. */
        long gone = NEVER;
        int shadows;
        /** 0..1 shadow-held amount, per lantern. */
        float held;
        /** {@link #held} last tick, for interpolation. */
        float heldO;
        /** Accumulated swirl angle; the speed is its derivative, so changing the speed keeps it continuous. */
        float swirl;
        /** {@link #swirl} last tick, for interpolation. */
        float swirlO;
        /** The lantern core and its outward axis, as last noted by the renderer. */
        Vec3 core;
        Vec3 out;
        long notedAt = NEVER;
        /** Per-player phase offset, so lanterns don't animate in sync. */
        final int phase;

        Lantern(UUID id) {
            // floorMod keeps the phase in 0..996 even when the UUID hash is negative. A negative
            // phase would shift the hover and flicker clocks backwards.
            this.phase = Math.floorMod(id.hashCode(), 997);
        }

        /** The most recent of the one-shot moments, what the idle ring waits on. */
        long lastMoment() {
            return Math.max(ring, Math.max(sever, Math.max(swap, Math.max(haunt, leap))));
        }
    }

    private static final Map<UUID, Lantern> LANTERNS = new HashMap<>();
    /** A monotone render-frame counter, advanced by {@link #onRenderTick}; the swing steps at most once on it. */
    private static long frame;

    private DeadLightLanternClientState() {
    }

    /**
     * Steps this player's lantern swing for this render frame. The once-per-frame guard makes this safe to
     * call from every render pass, while the swing integrates exactly once per frame; dt is wall-clock time
     * between render frames.
     */
    public static void hang(LivingEntity entity, Vec3 hook, Vec3 left, Vec3 down, Vec3 back, double length,
                            double blocksPerPixel, DeadLightLanternSwing.Box thigh) {
        // Only players keep lantern state. A zero or near-zero length also returns early, before
        // any state is created.
        if (!(entity instanceof Player player) || !(length > 1.0e-4)) {
            return;
        }
        Lantern lantern = lantern(player);
        // Several render passes can hang the same player in one frame. Only the first one steps
        // the swing, and the rest return here.
        if (lantern.frame == frame) {
            return;
        }
        lantern.frame = frame;
        // wall-clock dt between renders
        long now = Util.m_137569_();
        // The first step after a lantern is created gets an infinite dt, so the swing step sees
        // there is no earlier sample to measure from.
        double dt = lantern.nanos == 0 ? Double.POSITIVE_INFINITY : (now - lantern.nanos) / 1.0E9;
        lantern.nanos = now;
        // the drive distances are pixel constants, scaled by this mob's blocks-per-pixel
        lantern.swing.step(hook, left, down, back, length,
                1.72F * blocksPerPixel, 5.34F * blocksPerPixel, 2.25 * blocksPerPixel,
                thigh, dt, Minecraft.m_91087_().m_91104_());
    }

    /** The rendered rotation about the back-left axis (push/pull). Zero for a mob that never hung one. */
    public static float swingX(LivingEntity entity) {
        // This only reads the swing; it does not create a lantern entry for a mob without one.
        Lantern lantern = LANTERNS.get(entity.m_20148_());
        return lantern == null ? 0.0F : lantern.swing.swingX();
    }

    /** The rendered rotation about the take-down axis (sway). Zero for a mob that never hung one. */
    public static float swingZ(LivingEntity entity) {
        Lantern lantern = LANTERNS.get(entity.m_20148_());
        return lantern == null ? 0.0F : lantern.swing.swingZ();
    }

    /**
     * Twist about the lantern's hanging axis (radians): the hover drift plus the swing's torsion, if any.
     */
    public static float twist(LivingEntity entity, float partialTicks) {
        Lantern lantern = LANTERNS.get(entity.m_20148_());
        long clock = entity.m_9236_().m_46467_() + (lantern == null ? 0 : lantern.phase);
        // When the lantern has no entry, the phase is 0 and the hover stays on the bare world
        // clock. The % is taken before partialTicks is added, so f stays in [0, 1) plus the
        // partial tick.
        float f = (clock % HOVER_TICKS + partialTicks) / HOVER_TICKS;
        // The angle f × 2π completes one sine cycle per HOVER_TICKS, so the twist peaks at ±4°
        // every 160 ticks.
        float hover = HOVER_TWIST * Mth.m_14031_(f * 6.2831855F);
        return lantern == null ? hover : (float) lantern.swing.twist() + hover;
    }

    /** Notes this player's lantern core and its outward axis, for the motes. */
    public static void note(LivingEntity entity, Vec3 core, Vec3 out) {
        if (!(entity instanceof Player player)) {
            return;
        }
        Lantern lantern = lantern(player);
        lantern.core = core;
        lantern.out = out;
        // stamped with the client's game time, checked by fresh()
        lantern.notedAt = entity.m_9236_().m_46467_();
    }

    /**
     * This player's lantern core (world space), or null when it wasn't noted recently.
     */
    public static Vec3 core(int entityId) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return null;
        }
        Entity entity = level.m_6815_(entityId);
        Lantern lantern = entity == null ? null : LANTERNS.get(entity.m_20148_());
        return lantern != null && fresh(lantern, level.m_46467_()) ? lantern.core : null;
    }

    /** Applies one event packet: marks the moment, jolts the swing and spawns the motes. */
    public static void accept(DeadLightLanternS2CPacket packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        Entity entity = level.m_6815_(packet.entityId());
        // only players whose lantern is shown react
        if (!(entity instanceof Player player) || !DeadLightLanternVisuals.shows(player)) {
            return;
        }
        Lantern lantern = lantern(player);
        long now = level.m_46467_();
        RandomSource random = level.f_46441_;
        // A negative target id means there is no target.
        Entity target = packet.targetId() >= 0 ? level.m_6815_(packet.targetId()) : null;
        // only stream to targets close to the player
        if (target != null && target.m_20280_(player) > STREAM_RANGE_SQR) {
            target = null;
        }
        switch (packet.kind()) {
            case 0 -> {
                lantern.sever = now;
                jolt(lantern, SEVER, random, now);
                if (target != null) {
                    stream(level, player, lantern, target, SEVER_MOTES, 1);
                    stream(level, player, lantern, target, SEVER_SHADOW_MOTES, 2);
                } else {
                    // A sever with no usable target falls back to a burst around the lantern
                    // instead of a stream.
                    around(level, player, lantern, SWAP_MOTES, 1, 1.0, 1.6, 1.4);
                }
            }
            case 1 -> {
                lantern.swap = now;
                jolt(lantern, SWAP, random, now);
                around(level, player, lantern, SWAP_MOTES, 1, 0.4, 1.0, 1.6);
            }
            case 2 -> {
                lantern.haunt = now;
                jolt(lantern, HAUNT, random, now);
                around(level, player, lantern, HAUNT_MOTES, 0, 1.2, 2.4, 1.8);
                around(level, player, lantern, HAUNT_SHADOW_MOTES, 2, 0.8, 1.8, 1.5);
            }
            case 3 -> {
                lantern.leap = now;
                // Setting ring here also holds back the idle ring for RING_QUIET_TICKS after a
                // leap.
                lantern.ring = now; // a leap also counts as a ring
                jolt(lantern, LEAP, random, now);
                if (target != null) {
                    stream(level, player, lantern, target, LEAP_MOTES, 0);
                }
            }
            // Unknown kinds change nothing, not even the moment timestamps.
            default -> {}
        }
    }

    /**
     * The lantern's current look: the phase-offset flicker, ticks since each moment (huge for those that
     * never happened) and the interpolated held and swirl amounts.
     */
    public static Look look(LivingEntity entity, float partialTicks) {
        long now = entity.m_9236_().m_46467_();
        double clock = (double) now + partialTicks;
        Lantern lantern = LANTERNS.get(entity.m_20148_());
        if (lantern == null) {
            // Without a lantern, every since-moment is Double.MAX_VALUE and the phase is 0, which
            // matches a lantern where nothing has happened.
            return new Look(flicker(now, partialTicks), Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE,
                    Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, 0.0F, 0.0F, now, partialTicks, 0);
        }
        // The since-values are measured with the partial tick included, so they grow smoothly
        // between ticks.
        return new Look(flicker(now + lantern.phase, partialTicks), clock - lantern.ring, clock - lantern.sever,
                clock - lantern.swap, clock - lantern.haunt, clock - lantern.leap, clock - lantern.gone,
                Mth.m_14179_(partialTicks, lantern.heldO, lantern.held),
                Mth.m_14179_(partialTicks, lantern.swirlO, lantern.swirl), now, partialTicks, lantern.phase);
    }

    /** Advances the render-frame clock the swing steps on, once per frame at its start. */
    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase == TickEvent.Phase.START) {
            // The counter is advanced only at the START phase, so each frame gets exactly one new
            // value for the per-lantern guard.
            frame++;
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            // Leaving the level drops every lantern, so nothing carries over into the next one.
            clearAll();
            return;
        }
        if (minecraft.m_91104_()) {
            return; // paused: the state stays exactly as it is
        }
        long now = level.m_46467_();
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        Set<UUID> present = new HashSet<>();
        for (AbstractClientPlayer player : level.m_6907_()) {
            // out of range or not shown: not ticked and not present, so the lantern is evicted below
            if (player.m_20238_(camera) > RANGE_SQR || !DeadLightLanternVisuals.shows(player)) {
                continue;
            }
            present.add(player.m_20148_());
            Lantern lantern = lantern(player);
            RandomSource random = level.f_46441_;
            // jolt once when the hurt time starts
            boolean hurt = player.f_20916_ > 0;
            // The jolt fires only on the tick where the hurt time goes from zero to positive, not
            // on every tick while it stays positive.
            if (hurt && !lantern.hurt) {
                jolt(lantern, HURT, random, now);
            }
            lantern.hurt = hurt;
            // the idle ring: scheduled with a random first delay, and only fired when no other moment
            // happened recently
            if (lantern.nextRing == NEVER) {
                // The first ring is scheduled 0..119 ticks out. Later rings come every 120..179
                // ticks.
                lantern.nextRing = now + random.m_188503_(RING_GAP);
            }
            if (now >= lantern.nextRing) {
                // A ring that falls within 40 ticks of another moment is skipped, but the next
                // ring is still rescheduled. Skipped rings are never made up.
                if (now - lantern.lastMoment() > RING_QUIET_TICKS) {
                    lantern.ring = now;
                }
                lantern.nextRing = now + RING_GAP + random.m_188503_(RING_SPREAD);
            }
            // recount this player's shadows on a stagger and note when the last one leaves
            if ((now + lantern.phase) % COUNT_TICKS == 0) {
                int shadows = shadowsOf(level, player);
                // gone is stamped only on a drop to zero between two recounts. A lantern that has
                // never had shadows keeps gone at NEVER.
                if (lantern.shadows > 0 && shadows == 0) {
                    lantern.gone = now;
                }
                lantern.shadows = shadows;
            }
            // ease the held amount, and keep the swirl turning, faster while held; the angle wraps to keep
            // float precision
            lantern.heldO = lantern.held;
            float target = lantern.shadows > 0 ? 1.0F : 0.0F;
            // The step is clamped to ±0.06 per tick, so going from 0 to fully held takes about 17
            // ticks.
            lantern.held += Mth.m_14036_(target - lantern.held, -HOLD_RATE, HOLD_RATE);
            lantern.swirlO = lantern.swirl;
            // 0.10471976 is 2π/60, one turn per SWIRL_TICKS. While fully held, the speed is 1 +
            // 1.5 = 2.5 times that.
            lantern.swirl += 0.10471976F * (1.0F + SWIRL_HELD * lantern.held);
            // Both the current and previous angles drop by the same 64 turns, so interpolating
            // between them shows no jump when the angle wraps.
            if (lantern.swirl > 64.0F * 6.2831855F) {
                lantern.swirl -= 64.0F * 6.2831855F;
                lantern.swirlO -= 64.0F * 6.2831855F;
            }
            // idle motes: a whisper for your own first-person lantern, more while shadows are held, plus
            // shadow motes while held
            boolean local = player == minecraft.m_91288_();
            boolean firstPerson = local && !minecraft.f_91063_.m_109153_().m_90594_();
            float trickle = firstPerson ? MOTE_SELF : lantern.shadows > 0 ? MOTE_HELD : MOTE_CHANCE;
            if (random.m_188501_() < trickle) {
                around(level, player, lantern, 1, 0, MOTE_NEAR, MOTE_FAR, 1.0);
            }
            if (!firstPerson && lantern.shadows > 0 && random.m_188501_() < SHADOW_MOTE_HELD) {
                around(level, player, lantern, 1, 2, MOTE_NEAR, MOTE_FAR, 0.8);
            }
        }
        // forget lanterns of players that weren't ticked this time
        LANTERNS.keySet().retainAll(present);
    }

    public static void clearAll() {
        LANTERNS.clear();
    }

    /** Counts the player's own living shadows in this level. */
    private static int shadowsOf(ClientLevel level, Player player) {
        int count = 0;
        UUID owner = player.m_20148_();
        // A shadow is counted only if it is alive, is not the player itself, and is registered as
        // a shadow owned by this player's UUID.
        for (Entity entity : level.m_104735_()) {
            if (entity != player && entity.m_6084_() && ClientShadowRegistry.isShadow(entity)
                    && ClientShadowRegistry.isOwnedBy(entity, owner)) {
                count++;
            }
        }
        return count;
    }

    private static void jolt(Lantern lantern, Jolt jolt, RandomSource random, long now) {
        // A lantern that was never jolted has joltedAt = NEVER, so the difference is huge and the
        // first jolt always passes. Later jolts closer than 4 ticks are dropped, not queued.
        if (now - lantern.joltedAt < JOLT_GAP_TICKS) {
            return; // too soon after the last jolt
        }
        lantern.joltedAt = now;
        lantern.swing.jolt(
                jolt.out() * (0.6 + random.m_188500_() * 0.4),
                (random.m_188500_() * 2.0 - 1.0) * jolt.across(),
                (random.m_188500_() * 2.0 - 1.0) * jolt.twist());
    }

    /**
     * Spawns motes around the lantern core, between min and max distance from it; directions pointing back
     * against the outward axis are mirrored forward.
     */
    private static void around(ClientLevel level, Player player, Lantern lantern, int count, int kind,
                               double min, double max, double focus) {
        // With no core noted within FRESH_TICKS there is no anchor, and no motes spawn at all.
        if (!fresh(lantern, level.m_46467_())) {
            return;
        }
        RandomSource random = level.f_46441_;
        for (int i = 0; i < count; i++) {
            Vec3 dir = new Vec3(random.m_188583_(), random.m_188583_() * 0.8, random.m_188583_());
            // A near-zero gaussian triple can't be normalized, so that mote is skipped. This can
            // leave fewer than count motes.
            if (dir.m_82556_() < 1.0E-6) {
                continue;
            }
            dir = dir.m_82541_();
            // The lantern only counts as facing out when out has been noted. A direction more than
            // slightly behind it is reflected as d − 2(d·out)·out, which mirrors it across the
            // plane normal to out when out has unit length.
            if (lantern.out != null && dir.m_82526_(lantern.out) < -0.2) {
                dir = dir.m_82546_(lantern.out.m_82490_(2.0 * dir.m_82526_(lantern.out)));
            }
            Vec3 pos = lantern.core.m_82549_(dir.m_82490_(min + (max - min) * random.m_188500_()));
            level.m_7106_(ModParticles.DEAD_LIGHT_MOTE.get(), pos.f_82479_, pos.f_82480_, pos.f_82481_,
                    player.m_19879_(), kind, focus);
        }
    }

    /** Spawns motes along the first part of the line from a struck target's body toward the lantern core. */
    private static void stream(ClientLevel level, Player player, Lantern lantern, Entity target, int count,
                               int kind) {
        if (!fresh(lantern, level.m_46467_())) {
            return; // a stream needs a recent core to aim at
        }
        RandomSource random = level.f_46441_;
        // a point over the target's body, not its feet
        Vec3 base = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.55, 0.0);
        Vec3 to = lantern.core.m_82546_(base);
        // The jitter width is never below 0.2 blocks, so thin targets still show a spread stream.
        double width = Math.max(0.2, target.m_20205_() * 0.6);
        for (int i = 0; i < count; i++) {
            // Motes fill only the first 55% of the line from the target to the core, so none land
            // on the lantern itself.
            double t = random.m_188500_() * 0.55;
            Vec3 pos = base.m_82549_(to.m_82490_(t)).m_82520_(
                    (random.m_188500_() - 0.5) * width,
                    (random.m_188500_() - 0.5) * target.m_20206_() * 0.7,
                    (random.m_188500_() - 0.5) * width);
            level.m_7106_(ModParticles.DEAD_LIGHT_MOTE.get(), pos.f_82479_, pos.f_82480_, pos.f_82481_,
                    player.m_19879_(), kind, 1.6 + random.m_188500_());
        }
    }

    /**
     * Whether this lantern's core was noted within {@link #FRESH_TICKS} of the given game time.
     */
    private static boolean fresh(Lantern lantern, long now) {
        // The check is inclusive, so a core noted at tick 100 is still fresh through tick 103. If
        // the game time moves backwards, now - notedAt goes negative and still counts as fresh.
        return lantern.core != null && now - lantern.notedAt <= FRESH_TICKS;
    }

    /** Sum of detuned sines around 1.0: an organic flame wobble. */
    private static float flicker(long clock, float partialTicks) {
        // Wrapping the clock to 0..23999 keeps t small enough for float precision in the sine
        // arguments. With w = 2π/24000, each term completes 461, 1409 or 3821 whole cycles per
        // wrap, so the wrap causes no jump.
        float t = Math.floorMod(clock, 24000L) + partialTicks;
        float w = 0.0002617994F; // one full turn per in-game day
        // The three amplitudes sum to 0.16, so the flicker always stays within 0.84..1.16.
        return 1.0F
                + 0.08F * Mth.m_14031_(t * w * 461.0F)
                + 0.05F * Mth.m_14031_(t * w * 1409.0F + 1.3F)
                + 0.03F * Mth.m_14031_(t * w * 3821.0F + 2.1F);
    }

    private static Lantern lantern(Player player) {
        return LANTERNS.computeIfAbsent(player.m_20148_(), Lantern::new);
    }
}
