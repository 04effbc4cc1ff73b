package com.taldania.marrelics.client;

import com.taldania.marrelics.client.render.PrismOfRetributionVisuals;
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
 * Client state for the <em>Prism of Retribution</em>: per-wearer swing
 * simulations, hurt detection, flash timing and sparkles, plus the accessors
 * the renderer reads. Purely visual.
 *
 * <p>The swing is stepped at most once per render frame: {@link #onRenderTick}
 * opens a new frame and the first {@link #hang} call for a wearer in that
 * frame steps its simulation; later calls in the same frame do nothing.
 */
@Mod.EventBusSubscriber(modid = "marrelics", value = Dist.CLIENT)
public final class PrismOfRetributionClientState {
    /** Idle-twist amplitude. */
    private static final float HOVER_TWIST = (float) Math.toRadians(6.0D);
    /** Idle-twist period in ticks. */
    private static final int HOVER_TICKS = 130;

    private static final Jolt HURT = new Jolt(0.6D, 0.9D, 2.5D);
    private static final Jolt REFLECT = new Jolt(1.0D, 1.0D, 4.0D);
    private static final Jolt VERDICT = new Jolt(0.5D, 0.6D, 2.5D);

    /** Minimum ticks between jolts on the same wearer. */
    private static final int JOLT_GAP_TICKS = 4;
    /** Idle glow breathing period in ticks. */
    private static final int BREATH_TICKS = 90;

    /** Reflection flash decay constant (ticks). */
    private static final float REFLECT_SPAN = 4.0F;
    /** Verdict flash decay constant (ticks). */
    private static final float VERDICT_SPAN = 5.0F;
    /** Chance per tick a gem sheds one ambient sparkle. */
    private static final float SPARKLE_CHANCE = 0.10F;
    /** Reduced rate for the local player in first person. */
    private static final float SPARKLE_SELF = 0.025F;
    /** Radius of the sparkle spawn shell around the crystal. */
    private static final double SPARKLE_REACH = 0.16D;
    /** Burst sparkle counts on reflection / verdict flash moments. */
    private static final int REFLECT_SPARKLES = 8;
    private static final int VERDICT_SPARKLES = 5;
    /** Noted crystal positions older than this (ticks) are stale: the bolt
     *  falls back to the caller's anchor and no sparkles spawn. */
    private static final int FRESH_TICKS = 3;

    private static final double RANGE_SQR = 48.0D * 48.0D;
    /**
     * NEVER is a quarter of Long.MIN_VALUE so that "now - NEVER" stays positive and cannot
     * overflow; a never-fired timestamp reads as long ago, which makes jolt gaps pass and flash
     * pulses come out as 0.
     */
    private static final long NEVER = Long.MIN_VALUE / 4;

    /** Jolt strength: outward push, sideways spread, twist spread. */
    private record Jolt(double out, double across, double twist) {
    }

    private static final Map<UUID, Prism> PRISMS = new HashMap<>();
    /** Render-frame counter: a new swing step happens at most once per frame. */
    private static long frame;

    private static final class Prism {
        /**
         * The constant is this prism's rearward swing limit in radians, about 5 degrees. It is
         * much tighter than the 35-degree outward limit.
         */
        final PrismOfRetributionSwing swing = new PrismOfRetributionSwing(0.08803199976682663D);
        /**
         * Starts at -1 so the first hang call for a new wearer always steps. The frame counter
         * only counts up from 0.
         */
        long frame = -1;
        /**
         * A value of 0 means no step has happened yet. hang then passes an infinite gap, which
         * makes the swing re-hang at rest.
         */
        long nanos;
        long joltedAt = NEVER;
        long reflect = NEVER;
        long verdict = NEVER;
        boolean hurt;
        // Last noted crystal and apex positions for this wearer.
        Vec3 crystal;
        Vec3 apex;
        long notedAt = NEVER;
        final int hover;

        Prism(UUID id) {
            // floorMod keeps the phase offset in 0..HOVER_TICKS-1 even when the UUID hash is
            // negative; for example, a hash of -5 gives 125.
            this.hover = Math.floorMod(id.hashCode(), HOVER_TICKS);
        }
    }

    private PrismOfRetributionClientState() {
    }

    // ------------------------------------------------------------------
    //  Swing layer.
    // ------------------------------------------------------------------

    /**
     * The renderer's swing hook: advance this wearer's simulation at most once
     * per render frame. Subsequent calls in the same frame are no-ops. Purely
     * visual.
     */
    public static void hang(final LivingEntity wearer, final Vec3 hangPos,
                            final Vec3 left, final Vec3 down, final Vec3 back, final double length) {
        // Only players are simulated. A length near zero would divide by zero when the swing
        // normalises the rod direction.
        if (!(wearer instanceof Player player) || !(length > 0.0001D)) {
            return;
        }
        final Prism prism = prism(player);
        // This per-frame gate lets the renderer call hang for every layer or pass without speeding
        // up the swing.
        if (prism.frame == frame) {
            return;
        }
        prism.frame = frame;

        final long now = Util.m_137569_();
        // An infinite gap on the first call is larger than the swing's stale limit, so the swing
        // starts hung at rest and is not integrated.
        final double seconds = prism.nanos == 0L ? Double.POSITIVE_INFINITY
                : (now - prism.nanos) / 1.0E9D;
        prism.nanos = now;
        prism.swing.step(hangPos, left, down, back, length, seconds,
                Minecraft.m_91087_().m_91104_());
    }

    public static float swingX(final LivingEntity wearer) {
        final Prism prism = PRISMS.get(wearer.m_20148_());
        return prism == null ? 0.0F : prism.swing.swingX();
    }

    public static float swingZ(final LivingEntity wearer) {
        final Prism prism = PRISMS.get(wearer.m_20148_());
        return prism == null ? 0.0F : prism.swing.swingZ();
    }

    /** Idle micro-twist plus the simulated inertial twist. */
    public static float twist(final LivingEntity wearer, final float partialTicks) {
        final Prism prism = PRISMS.get(wearer.m_20148_());
        // The per-wearer phase is added before the modulo, so the sine argument stays in 0..2π
        // whatever the game time is.
        final long gameTime = wearer.m_9236_().m_46467_() + (prism == null ? 0 : prism.hover);
        // Wearer-keyed phase so prisms don't sway in unison.
        final float hover = HOVER_TWIST * Mth.m_14031_(
                ((gameTime % HOVER_TICKS) + partialTicks) / HOVER_TICKS * (float) (2.0D * Math.PI));
        if (prism == null) {
            return hover;
        }
        // With no simulation yet, only the idle twist is returned, so the value has no jump when
        // the Prism entry is created.
        return (float) prism.swing.twist() + hover;
    }

    /**
     * Note this wearer's current crystal and apex positions; sparkles and the
     * bolt origin use them while fresh.
     */
    public static void note(final LivingEntity wearer, final Vec3 crystal, final Vec3 apex) {
        if (!(wearer instanceof Player player)) {
            return;
        }
        final Prism prism = prism(player);
        prism.crystal = crystal;
        prism.apex = apex;
        prism.notedAt = wearer.m_9236_().m_46467_();
    }

    /**
     * Where the reflection bolt leaves this wearer's prism: the last fresh
     * crystal position, else {@code fallback}.
     */
    public static Vec3 boltOrigin(final int entityId, final Vec3 fallback) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return fallback;
        }
        Entity entity = level.m_6815_(entityId);
        final Prism prism = entity == null ? null : PRISMS.get(entity.m_20148_());
        // A stale or missing note falls back. This covers an entity that is off-screen or not
        // rendered this tick, whose crystal position would otherwise lag behind.
        return prism != null && fresh(prism, level.m_46467_()) ? prism.crystal : fallback;
    }

    // ------------------------------------------------------------------
    //  Triggers.
    // ------------------------------------------------------------------

    /** A reflection for this wearer: jolt, flash, sparkle burst. */
    public static void onReflect(final Player wearer) {
        final ClientLevel level = Minecraft.m_91087_().f_91073_;
        // When the prism is not shown, no state is created, so hidden wearers get no flashes,
        // jolts or entries.
        if (level == null || !PrismOfRetributionVisuals.shows(wearer)) {
            return;
        }
        final Prism prism = prism(wearer);
        final long now = level.m_46467_();
        prism.reflect = now;
        // The flash timestamp is set even when the jolt is rate-limited by JOLT_GAP_TICKS, so
        // rapid reflections still re-flash.
        jolt(prism, REFLECT, level.f_46441_, now);
        sparkles(level, prism, REFLECT_SPARKLES, 2.4D);
    }

    /** A verdict for this wearer: jolt, flash, sparkle burst. */
    public static void onVerdict(final Player wearer) {
        final ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || !PrismOfRetributionVisuals.shows(wearer)) {
            return;
        }
        final Prism prism = prism(wearer);
        final long now = level.m_46467_();
        prism.verdict = now;
        jolt(prism, VERDICT, level.f_46441_, now);
        sparkles(level, prism, VERDICT_SPARKLES, 1.8D);
    }

    // ------------------------------------------------------------------
    //  Renderer reads (pure; sim state is stepped only in the swing hook).
    // ------------------------------------------------------------------

    /**
     * Crystal light level, at most 1: the idle breathing glow plus decaying
     * reflection and verdict flashes.
     */
    public static float glow(final LivingEntity wearer, final float partialTicks) {
        final long gameTime = wearer.m_9236_().m_46467_();
        final float breath = Mth.m_14031_(
                ((gameTime % BREATH_TICKS) + partialTicks) / BREATH_TICKS * (float) (2.0D * Math.PI));
        // The breathing glow stays between 0.7 and 0.9. The flashes add up to 0.5 and 0.6 on top
        // of that, and the sum is capped at 1.
        final float level = 0.80F + 0.10F * breath;
        final Prism prism = PRISMS.get(wearer.m_20148_());
        if (prism == null) {
            return level;
        }
        final double time = (double) gameTime + partialTicks;
        // With NEVER timestamps, "time - NEVER" is huge, so pulse returns 0 and the min leaves the
        // breathing level unchanged.
        return Math.min(1.0F, level
                + 0.5F * pulse(time - prism.reflect, REFLECT_SPAN)
                + 0.6F * pulse(time - prism.verdict, VERDICT_SPAN));
    }

    /** Decaying reflection flash strength. */
    public static float reflectFlash(final LivingEntity wearer, final float partialTicks) {
        return pulse(sinceReflect(wearer, partialTicks), REFLECT_SPAN);
    }

    /** Decaying verdict flash strength. */
    public static float verdictFlash(final LivingEntity wearer, final float partialTicks) {
        return pulse(sinceVerdict(wearer, partialTicks), VERDICT_SPAN);
    }

    /** Ticks since this wearer's last reflection flash (huge if never). */
    public static double sinceReflect(final LivingEntity wearer, final float partialTicks) {
        final Prism prism = PRISMS.get(wearer.m_20148_());
        return prism == null ? Double.MAX_VALUE
                : (double) (wearer.m_9236_().m_46467_() - prism.reflect) + partialTicks;
    }

    /** Ticks since this wearer's last verdict flash (huge if never). */
    public static double sinceVerdict(final LivingEntity wearer, final float partialTicks) {
        final Prism prism = PRISMS.get(wearer.m_20148_());
        return prism == null ? Double.MAX_VALUE
                : (double) (wearer.m_9236_().m_46467_() - prism.verdict) + partialTicks;
    }

    // ------------------------------------------------------------------
    //  Ticking: frame number, hurt jolts, sparkles.
    // ------------------------------------------------------------------

    @SubscribeEvent
    public static void onRenderTick(final TickEvent.RenderTickEvent event) {
        if (event.phase == TickEvent.Phase.START) {
            // Counting only the START phase gives exactly one frame increment per rendered frame.
            frame++;
        }
    }

    @SubscribeEvent
    public static void onClientTick(final TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        final Minecraft mc = Minecraft.m_91087_();
        final ClientLevel level = mc.f_91073_;
        if (level == null) {
            // With no level, for example after leaving a world, all per-wearer state is dropped so
            // stale UUIDs do not carry over.
            clearAll();
            return;
        }
        if (mc.m_91104_()) {
            return; // Paused: no jolts or sparkles.
        }

        final long now = level.m_46467_();
        final Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
        final Set<UUID> present = new HashSet<>();

        for (final AbstractClientPlayer player : level.m_6907_()) {
            // Wearers beyond 48 blocks from the camera are skipped. retainAll below then drops
            // their state, so they restart at rest when seen again.
            if (!PrismOfRetributionVisuals.shows(player) || player.m_20238_(camera) > RANGE_SQR) {
                continue;
            }
            present.add(player.m_20148_());
            final Prism prism = prism(player);

            // Hurt jolt on the rising edge of the hurt timer.
            final boolean hurt = player.f_20916_ > 0;
            // Only the rising edge counts: hurtTime stays above 0 for several ticks, and jolting
            // on every tick would re-jolt once the gap has passed.
            if (hurt && !prism.hurt) {
                jolt(prism, HURT, level.f_46441_, now);
            }
            prism.hurt = hurt;

            // Ambient sparkles, rarer for the local player in first person.
            final boolean self = player == mc.m_91288_() && !mc.f_91063_.m_109153_().m_90594_();
            if (level.f_46441_.m_188501_() < (self ? SPARKLE_SELF : SPARKLE_CHANCE)) {
                sparkles(level, prism, 1, 1.0D);
            }
        }

        // Any entry not refreshed this tick is removed. This includes entries created by note or a
        // trigger for a player who is out of range or whose prism is hidden.
        PRISMS.keySet().retainAll(present);
    }

    public static void clearAll() {
        PRISMS.clear();
    }

    // ------------------------------------------------------------------
    //  Internals.
    // ------------------------------------------------------------------

    /** Queue one jolt with randomized strength, sideways spread and twist, at most once per JOLT_GAP_TICKS. */
    private static void jolt(final Prism prism, final Jolt jolt,
                             final RandomSource random, final long now) {
        // The jolt is rate-limited per wearer. A hurt and a reflection landing within 4 ticks
        // produce only the first jolt.
        if (now - prism.joltedAt < JOLT_GAP_TICKS) {
            return;
        }
        prism.joltedAt = now;
        prism.swing.jolt(
                jolt.out * (0.6D + 0.4D * random.m_188500_()),
                (random.m_188500_() * 2.0D - 1.0D) * jolt.across,
                (random.m_188500_() * 2.0D - 1.0D) * jolt.twist);
    }

    /**
     * Spawn {@code count} sparkle particles around the crystal, only while its
     * noted position is fresh.
     */
    private static void sparkles(final ClientLevel level, final Prism prism,
                                 final int count, final double force) {
        if (!fresh(prism, level.m_46467_())) {
            return;
        }
        final RandomSource random = level.f_46441_;
        final PrismOfRetributionSwing swing = prism.swing;

        for (int i = 0; i < count; i++) {
            // Random direction, biased away from the back axis and slightly upward.
            Vec3 out = swing.left().m_82490_(random.m_188500_() * 2.0D - 1.0D)
                    .m_82549_(swing.down().m_82490_(random.m_188500_() * 2.2D - 1.2D))
                    .m_82549_(swing.back().m_82490_(-random.m_188500_()));
            // Skip a near-zero vector, which cannot be normalised.
            if (out.m_82556_() < 1.0E-6D) {
                continue;
            }
            out = out.m_82541_();
            final Vec3 at = prism.crystal.m_82549_(
                    out.m_82490_(SPARKLE_REACH * (0.4D + 0.6D * random.m_188500_())));
            final double speed = (0.002D + random.m_188500_() * 0.006D) * force;
            level.m_7106_(ModParticles.PRISM_SPARKLE.get(),
                    at.f_82479_, at.f_82480_, at.f_82481_,
                    out.f_82479_ * speed, out.f_82480_ * speed + 0.002D, out.f_82481_ * speed);
        }
    }

    /** True while the noted crystal position is at most FRESH_TICKS old. */
    private static boolean fresh(final Prism prism, final long now) {
        return prism.crystal != null && now - prism.notedAt <= FRESH_TICKS;
    }

    /** Decaying impact pulse: 0 at firing, peaks fast, eases back to 0. */
    private static float pulse(final double since, final float span) {
        // Negative values happen for a timestamp in the future, for example after a level time
        // reset. Past 6 spans the pulse is below e^-6 and is treated as 0.
        if (since < 0.0D || since > span * 6.0F) {
            return 0.0F;
        }
        // Linear rise over the first tick, then exponential decay.
        return (float) (Math.min(1.0D, since) * Math.exp(-since / span));
    }

    private static Prism prism(final Player player) {
        return PRISMS.computeIfAbsent(player.m_20148_(), Prism::new);
    }
}
