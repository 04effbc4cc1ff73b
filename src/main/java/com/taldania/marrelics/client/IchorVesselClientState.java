/*
 * Drives the animated state of worn ichor vessels on the client from three inputs. Server packets
 * arrive in accept, which stamps per-entity event timers and fires jolts and particles. Render
 * code calls note with emitter positions, hang once or more per frame to integrate the slosh, and
 * look to get a partial-tick snapshot. The client tick steps fill, heartbeat, wetness and bubbles
 * for wearers near the camera and prunes old entries. All of this shares the static VESSELS,
 * TIMERS and frame fields. Particles only spawn while note has run within the last few ticks.
 */
package com.taldania.marrelics.client;

import com.taldania.marrelics.client.render.IchorVesselLiquid;
import com.taldania.marrelics.client.render.IchorVesselVisuals;
import com.taldania.marrelics.items.IchorVesselItem;
import com.taldania.marrelics.network.packet.IchorVesselS2CPacket;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side state behind the worn ichor vessel: per-player fill smoothing,
 * heartbeat, bubbles, wetness and slosh, plus per-entity event timers fed by
 * server packets.
 *
 *   - {@link #onClientTick} advances fill, heartbeat, bubbles and wetness once
 *     per game tick for every nearby player wearing a vessel.
 *   - {@link #hang} steps the slosh integrator once per rendered frame.
 *   - {@link #look} blends with the partial tick so rendering runs at the
 *     full framerate.
 */
@Mod.EventBusSubscriber(modid = "marrelics", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class IchorVesselClientState {
    private IchorVesselClientState() {
    }

    /**
     * How fast the shown fill eases down toward a lower reading, as a share
     * of the gap per tick, with a minimum step.
     */
    private static final float DRAIN = 0.3F;
    /**
     * DRAIN_MIN lets the last stretch finish: with fill 0.52 and reading 0.50 the eased step is
     * 0.02 * 0.3 = 0.006, so 0.01 is used and the result is clamped to 0.50.
     */
    private static final float DRAIN_MIN = 0.01F;
    /** How fast the shown fill climbs toward a higher reading. */
    private static final float RISE = 0.2F;
    /**
     * Same idea when rising: a gap of 0.01 eases by 0.002, so 0.004 is used instead, clamped so
     * the fill never overshoots the reading.
     */
    private static final float RISE_MIN = 0.004F;
    /** Fixed drain per tick while the vessel is burning. */
    private static final float BURN_DRAIN = 0.16F;

    /** Ticks after an ascension during which the vessel counts as burning. */
    private static final int BURN_TICKS = 14;

    /** Ticks after a save during which the vessel counts as burning. */
    private static final int SAVE_TICKS = 8;

    /** Heartbeat periods in ticks: at rest, absorbing, during the window and during recoil. */
    private static final int BEAT_REST = 32;
    private static final int BEAT_ABSORBING = 13;
    private static final int BEAT_WINDOW = 9;
    private static final int BEAT_RECOIL = 40;
    /** A beat this long after it was struck has faded out. */
    private static final int BEAT_SPAN = 24;
    /**
     * Fixed bubble slots; at most this many bubbles are alive, and a new one takes the first dead
     * slot.
     */
    private static final int BUBBLES = 6;

    /**
     * Per-tick chance of spawning one bubble at rest, while absorbing and while burning.
     */
    private static final float BUBBLE_REST = 0.035F;
    private static final float BUBBLE_ABSORBING = 0.2F;
    private static final float BUBBLE_BURN = 0.7F;
    /**
     * Scales how much the surface slope raises or lowers the pop height along a bubble's angle.
     */
    private static final float BUBBLE_WALL = 1.5F;

    /**
     * Base angular kicks handed to the slosh; jolt scales each by a random 0.7 to 1.0.
     */
    private static final double JOLT_HURT = 1.4D;
    private static final double JOLT_ABSORB = 2.4D;
    private static final double JOLT_BURN = 3.2D;
    private static final double JOLT_SAVE = 3.6D;

    /**
     * Wetness follows wet = wet * 0.95 + 0.05 * min(3, unrest), capped at 1, so a steady unrest of
     * 0.4 settles wetness near 0.4.
     */
    private static final float WET_GAIN = 0.05F;
    private static final float WET_KEEP = 0.95F;


    /**
     * An absorb spawns this many drops plus the rounded amount, capped at 6: amount 2.4 gives 3 +
     * 2 = 5.
     */
    private static final int ABSORB_DROPS = 3;

    private static final int BURN_MOTES = 10;

    private static final int WINDOW_MOTE_TICKS = 3;

    private static final int SAVE_SPLINTERS = 14;

    /**
     * Emitter positions older than this many game ticks are not used for particles.
     */
    private static final int FRESH_TICKS = 3;

    /**
     * Squared, so it compares directly with squared distances without a square root.
     */
    private static final double RANGE_SQR = 48.0D * 48.0D;

    /** An event this long ago cannot still be animating. */
    private static final long NEVER = Long.MIN_VALUE / 4L;
    /** Timers this long quiet are dropped. */
    private static final long FORGET_TICKS = 2_400L;

    /**
     * Snapshot for rendering: the since fields are ticks since an event, the window, grace and
     * recoil fields are ticks remaining and negative once over, and bubbles holds angle, height,
     * size triples.
     */
    public record Look(
            float fill,
            float slopeX,
            float slopeZ,
            float unrest,
            float beat,
            boolean absorbing,
            double sinceSpent,
            float spent,
            double sinceGathered,
            double sinceAscended,
            double window,
            double sinceSaved,
            double grace,
            double recoil,
            float wetness,
            float[] bubbles,
            long gameTime,
            float partialTicks,
            int phase) {
    }


    /**
     * Per-player state keyed by UUID, created on demand and dropped on any client tick where the
     * player is not stepped.
     */
    private static final class Vessel {
        final IchorVesselSlosh slosh = new IchorVesselSlosh();
        /**
         * Starts at -1 so the first hang always integrates, as the counter starts at 0.
         */
        long frame = -1;
        /**
         * Zero means no wall-clock sample yet, which hang turns into an infinite step so the slosh
         * starts over.
         */
        long nanos;
        float slopeX;
        float slopeZ;

        // fill
        float fill = -1.0F;
        /**
         * fillO is the previous tick's fill for interpolation; fill stays negative until the first
         * step seeds it.
         */
        float fillO;
        /**
         * Negative until the first step, so that step never counts as gathering.
         */
        float reading = -1.0F;
        long gathered = NEVER;

        // heartbeat
        boolean absorbing;
        long beat = NEVER;
        float beatStrength;

        // escalation edges
        boolean hurt;

        // wetness
        float wet;
        float wetO;

        // bubbles
        final float[] angle = new float[BUBBLES];
        /**
         * Parallel arrays indexed by bubble slot; heightO is the previous tick's height for
         * interpolation.
         */
        final float[] height = new float[BUBBLES];
        final float[] heightO = new float[BUBBLES];
        final float[] speed = new float[BUBBLES];
        final float[] size = new float[BUBBLES];
        final boolean[] alive = new boolean[BUBBLES];

        // emitters, as seen by the model
        Vec3 lip;
        Vec3 centre;
        Vec3 back;
        long notedAt = NEVER;

        /**
         * floorMod keeps this in 0 to 996 even for negative hash codes; it offsets beat and mote
         * timing per wearer.
         */
        final int phase;
        Vessel(UUID owner) {
            phase = Math.floorMod(owner.hashCode(), 997);
        }
    }

    /** Game-time stamps of the server events for one entity. */
    private static final class Timers {
        /**
         * NEVER is a quarter of Long.MIN_VALUE so now minus it stays in long range and lands far
         * past any window or FORGET_TICKS.
         */
        long spent = NEVER;
        float spentAmount;
        long ascended = NEVER;
        long windowUntil = NEVER;
        long saved = NEVER;
        long graceUntil = NEVER;
        long recoilUntil = NEVER;

        boolean forgotten(long now) {
            // Latest stamp across all timers: with only spent = 1000 set, the entry is forgotten
            // once now exceeds 3400.
            long last = Math.max(spent, Math.max(ascended, Math.max(saved,
                    Math.max(windowUntil, Math.max(graceUntil, recoilUntil)))));
            return now - last > FORGET_TICKS;
        }
    }

    /**
     * Shared fallback for entities without timers; only read here, never written.
     */
    private static final Timers NONE = new Timers();
    private static final Map<UUID, Vessel> VESSELS = new HashMap<>();
    /**
     * Keyed by entity id rather than UUID, since packets and lookups use that id.
     */
    private static final Map<Integer, Timers> TIMERS = new HashMap<>();
    /**
     * Counts rendered frames; hang compares it to integrate once per frame.
     */
    private static long frame;
    /**
     * Fill ratio clamped to 0..1: ichor 30 of 40 gives 0.75, and 50 of 40 gives 1; an empty stack
     * or non-positive capacity gives 0.
     */
    public static float reading(ItemStack stack) {
        if (stack.m_41619_()) {
            return 0.0F;
        }
        double capacity = IchorVesselItem.getCapacity(stack);
        if (capacity <= 0) {
            return 0.0F;
        }

        return Mth.m_14036_((float) (IchorVesselItem.getIchor(stack) / capacity), 0.0F, 1.0F);
    }

    public static void accept(IchorVesselS2CPacket packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        long now = level.m_46467_();
        // Timers are kept even if the entity is not loaded; onClientTick later prunes entries
        // whose entity is gone.
        Timers timers = TIMERS.computeIfAbsent(packet.entityId(), id -> new Timers());
        Entity source = level.m_6815_(packet.entityId());
        // Jolts and particles need a player currently wearing a vessel; otherwise only timers
        // change.
        Vessel vessel = source instanceof Player player && !IchorVesselVisuals.worn(player).m_41619_()
                ? vessel(player) : null;
        RandomSource random = level.f_46441_;

        switch (packet.kind()) {
            // Sets window, recoil and grace at once; a non-positive window or recoil clears it,
            // and a zero grace ends a running grace at now while leaving an older end untouched.
            case 0 -> {
                timers.windowUntil = packet.ticks() > 0 ? now + packet.ticks() : NEVER;
                timers.recoilUntil = packet.recoil() > 0 ? now + packet.recoil() : NEVER;
                timers.graceUntil = packet.grace() > 0
                        ? now + packet.grace() : Math.min(timers.graceUntil, now);
            }
            case 1 -> {
                timers.spent = now;
                timers.spentAmount = packet.amount();
                if (vessel != null) {
                    jolt(vessel, random, JOLT_ABSORB);
                    // Example: amount 4.6 rounds to 5, giving 3 + 5 = 8 drops.
                    drops(level, vessel, ABSORB_DROPS + Math.min(6, Math.round(packet.amount())));
                }
            }
            case 2 -> {
                timers.ascended = now;
                // Ascension opens the window and cancels any recoil so the heartbeat switches
                // straight to the window period.
                timers.windowUntil = now + packet.ticks();
                timers.recoilUntil = NEVER;
                if (vessel != null) {
                    jolt(vessel, random, JOLT_BURN);
                    for (int i = 0; i < BURN_MOTES; ++i) mote(level, vessel, 2.0D);
                }
            }
            case 3 -> {
                timers.saved = now;
                timers.graceUntil = now + packet.ticks();
                if (vessel != null) {
                    jolt(vessel, random, JOLT_SAVE);
                    splinters(level, vessel, SAVE_SPLINTERS);
                }
            }
            case 4 -> {
                timers.windowUntil = NEVER;
                // The window ends and recoil runs for the given ticks, slowing the heartbeat.
                timers.recoilUntil = now + packet.ticks();
            }
            default -> {
                // unknown kinds are ignored
            }
        }
    }

    /**
     * The frame guard integrates the slosh once per rendered frame even if the model draws several
     * times, while slopes are recomputed on every call against the axes passed in.
     */
    public static void hang(LivingEntity living, Vec3 origin, Vec3 worldRight,
                            Vec3 worldDown, Vec3 worldIn) {
        if (!(living instanceof Player player)) return;
        Vessel vessel = vessel(player);
        if (vessel.frame != frame) {
            vessel.frame = frame;

            long now = Util.m_137569_();
            // Uses wall-clock nanoseconds so the slosh runs in real seconds; the first call passes
            // infinity, which the slosh treats as stale and resets.
            double dt = vessel.nanos == 0L ? Double.POSITIVE_INFINITY : (now - vessel.nanos) / 1.0E9;
            vessel.nanos = now;
            vessel.slosh.step(origin, dt, Minecraft.m_91087_().m_91104_());
        }
        double[] s = vessel.slosh.slopes(worldRight, worldDown, worldIn);
        vessel.slopeX = (float) s[0];
        vessel.slopeZ = (float) s[1];
    }

    /**
     * Stores where particles leave the model, stamped with game time so fresh can reject positions
     * from frames no longer drawn.
     */
    public static void note(LivingEntity living, Vec3 lip, Vec3 centre, Vec3 back) {
        if (!(living instanceof Player player)) return;
        Vessel v = vessel(player);
        v.lip = lip;
        v.centre = centre;
        v.back = back;
        v.notedAt = living.m_9236_().m_46467_();
    }

    public static Look look(LivingEntity owner, float selectedReading, float partialTicks) {
        long now = owner.m_9236_().m_46467_();
        double time = (double) now + partialTicks;
        Vessel vessel = VESSELS.get(owner.m_20148_());
        Timers events = TIMERS.getOrDefault(owner.m_19879_(), NONE);

        // Before the first client tick seeds the fill, the caller's reading is shown directly.
        float fill = vessel == null || vessel.fill < 0 ? selectedReading
                : Mth.m_14179_(partialTicks, vessel.fillO, vessel.fill);
        float beat = vessel == null ? 0.0F : beat(time - vessel.beat) * vessel.beatStrength;

        double sinceSpent = time - events.spent;
        double sinceAscended = time - events.ascended;
        double sinceSaved = time - events.saved;
        // Normalizes the last absorbed amount: 3 gives 0.5 and 6 or more gives 1.
        float spent = Mth.m_14036_(events.spentAmount / 6.0F, 0.0F, 1.0F);

        // Packs only living bubbles, three floats each, with heights blended by partial tick.
        float[] bubbles = new float[0];
        if (vessel != null) {
            int count = 0;
            for (boolean alive : vessel.alive) if (alive) ++count;
            bubbles = new float[count * 3];
            int i = 0;
            for (int k = 0; k < BUBBLES; ++k) {
                if (!vessel.alive[k]) continue;
                bubbles[i++] = vessel.angle[k];
                bubbles[i++] = Mth.m_14179_(partialTicks, vessel.heightO[k], vessel.height[k]);
                bubbles[i++] = vessel.size[k];
            }
        }

        return new Look(
                fill,
                vessel == null ? 0.0F : vessel.slopeX,
                vessel == null ? 0.0F : vessel.slopeZ,
                vessel == null ? 0.0F : (float) vessel.slosh.unrest(),
                beat,
                vessel != null && vessel.absorbing,
                sinceSpent,
                spent,
                vessel == null ? Double.MAX_VALUE : time - vessel.gathered,
                sinceAscended,
                events.windowUntil - time,
                sinceSaved,
                events.graceUntil - time,
                events.recoilUntil - time,
                vessel == null ? 0.0F : Mth.m_14179_(partialTicks, vessel.wetO, vessel.wet),
                bubbles,
                now,
                partialTicks,
                vessel == null ? 0 : vessel.phase);
    }

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        // Counted at frame start so every hang in the same frame sees one value.
        if (event.phase == TickEvent.Phase.START) {
            ++frame;
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only END is handled so each game tick is stepped once.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // Without a level all state is discarded, so a new world starts empty.
        if (level == null) {
            clearAll();
            return;
        }
        boolean paused = minecraft.m_91104_();
        // While paused nothing steps, so fill, bubbles and wetness hold still.
        if (paused) return;
        long now = level.m_46467_();
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();

        // Only players within range of the camera that wear a vessel are stepped.
        Set<UUID> resolved = new HashSet<>();
        for (AbstractClientPlayer player : level.m_6907_()) {
            if (player.m_20238_(camera) > RANGE_SQR) continue;
            ItemStack stack = IchorVesselVisuals.worn(player);
            if (stack.m_41619_()) continue;
            UUID id = player.m_20148_();
            resolved.add(id);
            step(level, player, stack, vessel(player), TIMERS.getOrDefault(player.m_19879_(), NONE), now);
        }

        // Keys are player UUIDs; only vessels stepped this tick survive.
        VESSELS.keySet().retainAll(resolved);

        // Every 100 game ticks, drops timers whose entity is no longer in the level or that have
        // been quiet past FORGET_TICKS.
        if (now % 100L == 0L) {
            TIMERS.entrySet().removeIf(entry ->
                    level.m_6815_(entry.getKey()) == null || entry.getValue().forgotten(now));
        }
    }

    public static void clearAll() {
        VESSELS.clear();
        TIMERS.clear();
    }

    private static void step(ClientLevel level, Player owner, ItemStack stack, Vessel vessel,
                             Timers events, long now) {
        RandomSource random = level.f_46441_;
        float selected = reading(stack);
        boolean window = events.windowUntil > now;
        // Burning lasts 14 ticks after an ascension or 8 after a save, whichever is still running.
        boolean burning = now - events.ascended < BURN_TICKS || now - events.saved < SAVE_TICKS;

        // Previous fill is saved before any change so look can blend across the tick.
        vessel.fillO = vessel.fill;
        // First tick: jump straight to the reading instead of easing from -1.
        if (vessel.fill < 0) {
            vessel.fill = selected;
            vessel.fillO = selected;
        } else if (selected < vessel.fill) {
            // Falling: a fixed drain while burning, otherwise ease toward the reading.
            float drain = burning ? BURN_DRAIN
                    : Math.max(DRAIN_MIN, (vessel.fill - selected) * DRAIN);
            vessel.fill = Math.max(selected, vessel.fill - drain);
        } else if (selected > vessel.fill) {
            // Rising: ease up toward the reading.
            vessel.fill = Math.min(selected, vessel.fill + Math.max(RISE_MIN, (selected - vessel.fill) * RISE));
        }
        // A rise of more than 0.002 over last tick's reading marks gathering.
        if (vessel.reading >= 0 && selected > vessel.reading + 0.002F) {
            vessel.gathered = now;
        }
        vessel.reading = selected;

        // Absorbing needs some ichor and health at or below the threshold share of max health:
        // threshold 0.5 with max 20 means health 10 or less.
        vessel.absorbing = selected > 0.0F
                && owner.m_21223_() <= owner.m_21233_() * (float) IchorVesselItem.getThreshold(stack);
        boolean recoil = events.recoilUntil > now && !window;
        // Period priority is window, then absorbing, then recoil, then rest.
        int period = window ? BEAT_WINDOW : vessel.absorbing ? BEAT_ABSORBING : recoil
                ? BEAT_RECOIL : BEAT_REST;
        // With phase 5 and period 32, beats land at game times 27, 59, 91 and so on.
        if ((now + vessel.phase) % period == 0L) {
            vessel.beat = now;
            vessel.beatStrength = window ? 0.8F : vessel.absorbing ? 1.0F : recoil ? 0.7F : 0.5F;
        }

        boolean hurt = owner.f_20916_ > 0;
        // Only the tick when f_20916_ turns positive jolts, not every tick it stays positive.
        if (hurt && !vessel.hurt) jolt(vessel, random, JOLT_HURT);
        vessel.hurt = hurt;

        vessel.wetO = vessel.wet;
        vessel.wet = Math.min(1.0F, vessel.wet * WET_KEEP
                + WET_GAIN * (float) Math.min(3.0D, vessel.slosh.unrest()));

        // Pop height follows the current surface, so a tilted or lowered surface pops bubbles
        // earlier or later.
        float surface = IchorVesselLiquid.surfaceFor(vessel.fill, vessel.slopeX, vessel.slopeZ);
        for (int i = 0; i < BUBBLES; ++i) {
            vessel.heightO[i] = vessel.height[i];
            if (!vessel.alive[i]) continue;
            vessel.height[i] += vessel.speed[i];
            float reach = surface + BUBBLE_WALL * (vessel.slopeX * Mth.m_14089_(vessel.angle[i])
                    + vessel.slopeZ * Mth.m_14031_(vessel.angle[i]));
            // A bubble dies at the surface or when the vessel is nearly empty.
            if (vessel.height[i] >= reach || vessel.fill <= 0.02F) vessel.alive[i] = false;
        }
        float rate = burning && vessel.fill > 0.02F ? BUBBLE_BURN
                : vessel.absorbing ? BUBBLE_ABSORBING : BUBBLE_REST;
        // At most one bubble spawns per tick, only above 0.12 fill, and none if all slots are
        // alive.
        if (vessel.fill > 0.12F && random.m_188501_() < rate) {
            for (int i = 0; i < BUBBLES; ++i) {
                if (vessel.alive[i]) continue;
                vessel.alive[i] = true;
                // Random angle around the vessel, a start height of 0.15, a rise of 0.06 to 0.13
                // per tick and a size of 0.17 to 0.27.
                vessel.angle[i] = random.m_188501_() * 6.2831855F;
                vessel.height[i] = 0.15F;
                vessel.heightO[i] = 0.15F;
                vessel.speed[i] = 0.06F + random.m_188501_() * 0.07F;
                vessel.size[i] = 0.17F + random.m_188501_() * 0.1F;
                break;
            }
        }

        // During the window a small mote rises every third tick, offset by phase.
        if (window && (now + vessel.phase) % WINDOW_MOTE_TICKS == 0L) {
            mote(level, vessel, 1.0D);
        }
    }



    /**
     * Picks a random horizontal direction; the slosh keeps its part tangent to the surface and
     * applies it on the next step.
     */
    private static void jolt(Vessel vessel, RandomSource random, double gain) {
        double angle = random.m_188500_() * Math.PI * 2.0D;
        vessel.slosh.jolt(new Vec3(Math.cos(angle), 0.0D, Math.sin(angle)),
                gain * (0.7D + 0.3D * random.m_188500_()));
    }

    private static void drops(ClientLevel level, Vessel vessel, int count) {
        // No particles unless the emitters were noted within FRESH_TICKS.
        if (!fresh(vessel, level.m_46467_())) return;
        RandomSource random = level.f_46441_;
        // Sideways axis is back crossed with up, normalized unless back is near vertical, in which
        // case drops get no sideways spread.
        Vec3 side = vessel.back.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (side.m_82556_() > 1.0E-6D) side = side.m_82541_();
        for (int i = 0; i < count; ++i) {
            // Velocity is along back by 0.02 to 0.07 of it, sideways up to 0.04 either way, plus a
            // lift of 0.06 to 0.13.
            Vec3 out = vessel.back.m_82490_(0.02D + 0.05D * random.m_188500_())
                    .m_82549_(side.m_82490_((random.m_188500_() * 2.0D - 1.0D) * 0.04D))
                    .m_82520_(0.0D, 0.06D + 0.07D * random.m_188500_(), 0.0D);
            level.m_7106_(ModParticles.ICHOR_DROP.get(),
                    vessel.lip.f_82479_, vessel.lip.f_82480_, vessel.lip.f_82481_,
                    out.f_82479_, out.f_82480_, out.f_82481_);
        }
    }

    private static void mote(ClientLevel level, Vessel vessel, double strength) {
        if (!fresh(vessel, level.m_46467_())) return;
        RandomSource random = level.f_46441_;
        // Strength scales speed only: ascension bursts use 2, window motes 1.
        level.m_7106_(ModParticles.ICHOR_MOTE.get(),
                vessel.lip.f_82479_, vessel.lip.f_82480_ + 0.02D, vessel.lip.f_82481_,
                (random.m_188500_() - 0.5D) * 0.02D * strength,
                (0.02D + 0.03D * random.m_188500_()) * strength,
                (random.m_188500_() - 0.5D) * 0.02D * strength);
    }

    private static void splinters(ClientLevel level, Vessel vessel, int count) {
        if (!fresh(vessel, level.m_46467_())) return;
        RandomSource random = level.f_46441_;
        for (int i = 0; i < count; ++i) {
            Vec3 out = new Vec3(
                    random.m_188500_() * 2.0D - 1.0D,
                    random.m_188500_() * 1.4D - 0.4D,
                    random.m_188500_() * 2.0D - 1.0D);
            // A direction pointing against back has twice its dot-scaled back component removed,
            // mirroring it to back's side when back has unit length.
            if (out.m_82526_(vessel.back) < 0.0D) out = out.m_82546_(vessel.back.m_82490_(2.0D * out.m_82526_(vessel.back)));
            if (out.m_82556_() < 1.0E-6D) continue;
            // Tiny vectors are skipped above because normalizing them is undefined; survivors get
            // speed 0.12 to 0.26 plus a 0.04 upward lift.
            out = out.m_82541_().m_82490_(0.12D + 0.14D * random.m_188500_());
            level.m_7106_(ModParticles.ICHOR_BURST.get(),
                    vessel.centre.f_82479_, vessel.centre.f_82480_, vessel.centre.f_82481_,
                    out.f_82479_, out.f_82480_ + 0.04D, out.f_82481_);
        }
    }

    private static boolean fresh(Vessel vessel, long now) {
        // lip stays null until note has run for this player.
        return vessel.lip != null && now - vessel.notedAt <= FRESH_TICKS;
    }

    /**
     * Rises linearly to 1 over 1.5 ticks, then decays with a 4-tick scale: 5.5 ticks after gives
     * about 0.37, and past 24 ticks it is 0.
     */
    private static float beat(double sinceBeat) {
        if (sinceBeat < 0.0D || sinceBeat > BEAT_SPAN) return 0.0F;

        if (sinceBeat < 1.5D) {
            return (float) (sinceBeat / 1.5D);
        }

        return (float) Math.exp(-(sinceBeat - 1.5D) / 4.0D);
    }

    private static float pulse(double age, float decay) {
        if (age < 0.0D || age > decay * 6.0F) return 0.0F;
        return (float) (Math.min(1.0D, age) * Math.exp(-age / decay));
    }

    /**
     * Creates the vessel on first use; hang and note can create one that the next client tick
     * drops if the player is not stepped.
     */
    private static Vessel vessel(Player player) {
        return VESSELS.computeIfAbsent(player.m_20148_(), Vessel::new);
    }
}
