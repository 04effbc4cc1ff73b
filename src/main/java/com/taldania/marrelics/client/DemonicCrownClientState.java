/*
 * Keeps per-player flame state for the crown on the client, in CROWNS keyed by player UUID, and
 * turns stored tick stamps into intensities for renderers. onDoomCast and onPointReached stamp
 * times, note caches the flame tip positions the renderer computed, and glow, flame, gemFlare and
 * star compare those stamps with the level tick plus partial tick. The END-phase client tick
 * creates crowns for shown players in range, stamps ignition when a new scorched-earth field
 * appears, sheds embers, fires the closing burst and drops crowns no longer present. Particles
 * need tips cached by note within FRESH_TICKS ticks.
 */
package com.taldania.marrelics.client;

import com.taldania.marrelics.client.render.DemonicCrownFire;
import com.taldania.marrelics.client.render.DemonicCrownVisuals;
import com.taldania.marrelics.registry.ModParticles;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-side state of the crown's five flames. */
@Mod.EventBusSubscriber(modid = "marrelics", value = Dist.CLIENT)
public final class DemonicCrownClientState {

    /**
     * embers indexes the cached tips and caught by point numbers below this count, so callers must
     * pass a point from 0 to 4.
     */
    public static final int POINTS = 5;

    /** Pentagram order as indices into the point list. */
    public static final int[] STAR = {0, 3, 2, 1, 4};

    // Ceremony phases, in ticks since the cast.
    private static final float STAR_DRAW_START = 5f;
    /**
     * The draw phase lasts 14 ticks, split by flame into five steps of 2.8 ticks each.
     */
    private static final float STAR_DRAW_END = 19f;
    /**
     * fade holds at 1 until here, then eases to 0 over the 23 ticks up to STAR_END.
     */
    private static final float STAR_FLARE_END = 23f;
    /** The afterglow is gone by here. */
    private static final float STAR_END = 46f;
    /** The ring phase that follows the drawn star. */
    private static final float RING_TICKS = 12f;
    /** Rise before a catch bites and the decay once it is live. */
    private static final float CATCH_RISE = 1.5f, CATCH_FALL = 6f;

    /**
     * The ignition flare window used by flame; gemFlare uses its own 10-tick window.
     */
    private static final float IGNITION_TICKS = 14f;
    /**
     * Period of the idle sine in glow.
     */
    private static final int BREATH_TICKS = 90;
    /**
     * Period of the sigil pulse that bite folds time into.
     */
    private static final float PULSE_TICKS = 20f;

    /** How stale the tip cache may be before particles are skipped. */
    private static final int FRESH_TICKS = 3;

    /**
     * draw is stroke progress 0..1, glow is the afterglow from fade, flash decays from the end of
     * the draw, and ring runs 0..1 during the ring phase and is -1 otherwise.
     */
    public record Star(float draw, float glow, float flash, float ring) {}

    /** Only players within 48 blocks of the camera are tracked. */
    private static final double RANGE_SQR = 48d * 48d;

    /**
     * Timestamps start far in the past so every window reads as inactive; halving Long.MIN_VALUE
     * keeps now minus the stamp from overflowing, while fieldStart is only compared for equality.
     */
    private static final class Crown {
        /**
         * -1e9 puts each point's catch far outside the 30-tick window in caught.
         */
        final double[] caught = new double[POINTS];
        long cast = Long.MIN_VALUE / 2;
        long ignition = Long.MIN_VALUE / 2;
        long fieldStart = Long.MIN_VALUE;
        /** No star is pending its closing burst. */
        boolean closed = true;
        /**
         * Set only by note; tipsTime lets freshTips reject a cache older than FRESH_TICKS.
         */
        Vec3[] tips;
        long tipsTime = Long.MIN_VALUE / 2;

        Crown() {
            Arrays.fill(caught, -1e9);
        }
    }

    /**
     * Entries come from crown() and leave through the tick's retainAll or clearAll.
     */
    private static final Map<UUID, Crown> CROWNS = new HashMap<>();

    private DemonicCrownClientState() {}

    /**
     * Ignores ids that resolve to nothing or to a non-player, and players whose crown isn't shown;
     * opening closed lets the tick fire the closing burst once the star is drawn.
     */
    public static void onDoomCast(int casterId) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (!(level != null && level.m_6815_(casterId) instanceof Player caster)) return;
        if (!DemonicCrownVisuals.shows(caster)) return;
        Crown crown = crown(caster.m_20148_());
        crown.cast = level.m_46467_();
        crown.closed = false;
        DemonicCrownFire.fire(caster.m_20148_(), DemonicCrownFire.Kind.SENTENCE);
    }

    /** A point was caught: it flares, and sometimes sheds an ember. */
    public static void onPointReached(Player player, int point) {
        // Non-client levels are skipped; the crown is created if missing.
        if (!(player.m_9236_() instanceof ClientLevel level)) return;
        Crown crown = crown(player.m_20148_());
        crown.caught[point] = level.m_46467_();
        // Embers spawn only sometimes, and only from freshly cached tips.
        if (level.f_46441_.m_188501_() < 0.45f) embers(player, crown, point, 1, 0.6f);
    }

    /** Caches the current flame tip positions for an entity that has a crown. */
    public static void note(LivingEntity entity, Vec3[] tips) {
        // Tips for an entity without a crown are dropped, since note never creates one.
        Crown crown = CROWNS.get(entity.m_20148_());
        if (crown == null) return;
        crown.tips = tips;
        crown.tipsTime = entity.m_9236_().m_46467_();
    }

    /** How hard a caster's gems glow, 0..1. */
    public static float glow(LivingEntity entity, float partialTicks) {
        long now = entity.m_9236_().m_46467_();
        // Folds the tick into a 0..1 breath phase; at now 112 and partial 0.5 it is (22 + 0.5) /
        // 90 = 0.25, so the sine is 1 and the base glow peaks at 0.54, ranging 0.30 to 0.54.
        float partial = (now % BREATH_TICKS + partialTicks) / BREATH_TICKS;
        float glow = 0.42f + 0.12f * Mth.m_14031_(partial * (float) (Math.PI * 2));
        glow += 0.45f * burn(entity, now, partialTicks);
        glow += 0.55f * bite(entity, now, partialTicks);
        Crown crown = CROWNS.get(entity.m_20148_());
        if (crown != null) {
            double time = now + partialTicks;
            float brightestCatch = 0f;
            // Only the strongest point's catch adds to the glow.
            for (int point = 0; point < POINTS; point++) brightestCatch = Math.max(brightestCatch, caught(crown, point, time));
            glow += 0.25f * brightestCatch;
            Star star = star(crown, time);
            if (star != null) glow += 0.5f * Math.min(1f, star.glow() + star.flash());
        }
        // The contributions are summed, so the total is clamped here.
        return Math.min(1f, glow);
    }

    /** How hard point {@code point}\'s flame burns, 0..1. */
    public static float flame(LivingEntity entity, int point, float partialTicks) {
        long now = entity.m_9236_().m_46467_();
        double time = now + partialTicks;
        // Contributions are combined by max, not summed, so the strongest source wins.
        float flame = 0.8f * burn(entity, now, partialTicks);
        flame = Math.max(flame, 0.35f * bite(entity, now, partialTicks));
        Crown crown = CROWNS.get(entity.m_20148_());
        if (crown == null) return flame;
        flame = Math.max(flame, caught(crown, point, time));
        float ignition = (float) (time - crown.ignition);
        if (ignition >= 0 && ignition < IGNITION_TICKS) {
            // k runs from 1 to 0, and 1.5·k·√k starts at 1.5; seven ticks in, k is 0.5 and the
            // flare is about 0.53.
            float k = 1f - ignition / IGNITION_TICKS;
            flame = Math.max(flame, 1.5f * k * Mth.m_14116_(k));
        }
        float since = (float) (time - crown.cast);
        if (since >= STAR_DRAW_START && since < STAR_END) {
            // The flare travels the star's points as it is drawn.
            float step = (STAR_DRAW_END - STAR_DRAW_START) / STAR.length;
            // With step 2.8, i = 1..5 flares points 3, 2, 1, 4 at 7.8, 10.6, 13.4 and 16.2 ticks,
            // then point 0 at 19 with the 1.4 boost that closes the star; each flare decays with a
            // 4-tick time constant.
            for (int i = 1; i <= STAR.length; i++) {
                if (STAR[i % STAR.length] != point) continue;
                float t = since - (STAR_DRAW_START + step * i);
                if (t >= 0) flame = Math.max(flame, (i == STAR.length ? 1.4f : 1.0f) * (float) Math.exp(-t / 4f));
            }
            // Every point keeps at least half the afterglow until the star ends.
            flame = Math.max(flame, 0.5f * fade(since));
        }
        return flame;
    }

    /**
     * How hard the gems flare, 0..1: pulsing with the sigil, answering
     * ignition, and flaring as the star is drawn and closed.
     */
    public static float gemFlare(LivingEntity entity, float partialTicks) {
        long now = entity.m_9236_().m_46467_();
        double time = now + partialTicks;
        float flare = bite(entity, now, partialTicks);
        Crown crown = CROWNS.get(entity.m_20148_());
        if (crown == null) return flare;
        float ignition = (float) (time - crown.ignition);
        // A quadratic decay over 10 ticks from the ignition stamp.
        if (ignition >= 0 && ignition < 10f) flare = Math.max(flare, (1f - ignition / 10f) * (1f - ignition / 10f));
        float since = (float) (time - crown.cast);
        if (since >= 0 && since < STAR_END) {
            // Ramps to 0.8 over the first 5 ticks, holds while the star is drawn, then adds a 1.2
            // flash that decays with a 3-tick time constant over the afterglow.
            if (since < STAR_DRAW_START) flare = Math.max(flare, 0.8f * since / STAR_DRAW_START);
            else if (since < STAR_DRAW_END) flare = Math.max(flare, 0.8f);
            else flare = Math.max(flare, 0.8f * fade(since) + 1.2f * (float) Math.exp(-(since - STAR_DRAW_END) / 3f));
        }
        return flare;
    }

    /** The caster's current star state, or {@code null} while the crown is calm. */
    public static Star star(LivingEntity entity, float partialTicks) {
        Crown crown = CROWNS.get(entity.m_20148_());
        return crown == null ? null : star(crown, entity.m_9236_().m_46467_() + partialTicks);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs; with no level all state is cleared, and while paused, nothing
        // advances but crowns are kept.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) { clearAll(); return; }
        if (mc.m_91104_()) return;
        long now = level.m_46467_();
        Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
        Set<UUID> present = new HashSet<>();

        for (AbstractClientPlayer player : level.m_6907_()) {
            if (!DemonicCrownVisuals.shows(player)) continue;
            // Compares squared distance with 2304, which is 48 squared.
            if (player.m_20238_(camera) > RANGE_SQR) continue;
            UUID id = player.m_20148_();
            present.add(id);
            Crown crown = crown(id);

            ScorchedEarthClientState.Field field = ScorchedEarthClientState.field(player.m_19879_());
            // A changed start tick marks a new field, and only one that began within 2 ticks
            // ignites, so a field already burning when the player enters range is recorded without
            // a flare.
            if (field != null && field.startTick() != crown.fieldStart) {
                crown.fieldStart = field.startTick();
                if (now - field.startTick() <= 2) {
                    crown.ignition = now;
                    DemonicCrownFire.fire(id, DemonicCrownFire.Kind.BLAZE);
                    burst(player, crown, 3, 1.3f);
                }
            }

            // While the field burns hot enough, the points shed embers.
            float burn = field != null ? field.intensity(now, 0f) : 0f;
            // Above 0.25 burn, each point has a 0.12·burn chance per tick, so 12% at full burn.
            if (burn > 0.25f) for (int point = 0; point < POINTS; point++)
                if (level.f_46441_.m_188501_() < 0.12f * burn) embers(player, crown, point, 1, 0.8f);

            // Once the star is drawn, burst the points, unless the cast is already over.
            if (!crown.closed && now - crown.cast >= (int) STAR_DRAW_END) {
                crown.closed = true;
                if (now - crown.cast < STAR_END) burst(player, crown, 3, 1.8f);
            }
        }
        // Crowns of players who left, fell out of range or stopped showing are dropped, and they
        // start fresh if they return.
        CROWNS.keySet().retainAll(present);
    }

    public static void clearAll() { CROWNS.clear(); }

    private static Crown crown(UUID id) {
        // Creates crowns lazily with all-past timestamps.
        return CROWNS.computeIfAbsent(id, unused -> new Crown());
    }

    private static Star star(Crown crown, double time) {
        float since = (float) (time - crown.cast);
        if (since < STAR_DRAW_START || since >= STAR_END) return null;
        // At since 12 the draw is (12 − 5) / 14 = 0.5.
        float draw = Mth.m_14036_((since - STAR_DRAW_START) / (STAR_DRAW_END - STAR_DRAW_START), 0f, 1f);
        float flash = since < STAR_DRAW_END ? 0f : (float) Math.exp(-(since - STAR_DRAW_END) / 2.5f);
        // The ring runs from tick 19 to 31, e.g. 0.5 at 25.
        float ring = since >= STAR_DRAW_END && since < STAR_DRAW_END + RING_TICKS
                ? (since - STAR_DRAW_END) / RING_TICKS : -1f;
        return new Star(draw, fade(since), flash, ring);
    }

    /** The star's afterglow: held, then eased out with a smoothstep. */
    private static float fade(float since) {
        // At since 34.5, t is 0.5 and the smoothstep gives 0.5; the result is 1 before 23 and 0
        // from 46.
        float t = Mth.m_14036_((since - STAR_FLARE_END) / (STAR_END - STAR_FLARE_END), 0f, 1f);
        return 1f - t * t * (3f - 2f * t);
    }

    private static float caught(Crown crown, int point, double time) {
        float since = (float) (time - crown.caught[point]);
        // A linear rise over 1.5 ticks times an exponential decay over 6; at 1.5 ticks it is
        // 1.2·e^−0.25 ≈ 0.93, and the catch is cut off after 30 ticks.
        if (since < 0 || since > 30f) return 0f;
        return 1.2f * Math.min(1f, since / CATCH_RISE) * (float) Math.exp(-since / CATCH_FALL);
    }

    private static float burn(LivingEntity entity, long now, float partialTicks) {
        ScorchedEarthClientState.Field field = ScorchedEarthClientState.field(entity.m_19879_());
        return field == null ? 0f : field.intensity(now, partialTicks);
    }

    /** Heat from this entity's doom sigils, flashing on each pulse. */
    private static float bite(LivingEntity entity, long now, float partialTicks) {
        // Sigils are matched to this entity by int entity id, and the strongest pulse wins.
        float flash = 0f;
        double time = now + partialTicks;
        for (DoomSigilClientState.Sigil sigil : DoomSigilClientState.activeSigils(now)) {
            if (sigil.casterId() != entity.m_19879_()) continue;
            // phase counts down to each pulse boundary and wind counts ticks since it; at phase 0
            // wind is 0 and the burst is 1, while at phase 1.75 the swell is 0.5, giving 0.125
            // after squaring and halving.
            float phase = wrap((float) (sigil.endTick() - time), PULSE_TICKS);
            float wind = wrap(PULSE_TICKS - phase, PULSE_TICKS);
            float burst = (float) Math.exp(-wind / 2.4f);
            float swell = Mth.m_14036_((3.5f - phase) / 3.5f, 0f, 1f);
            flash = Math.max(flash, Math.max(burst, swell * swell * 0.5f) * sigil.intensity(now, partialTicks));
        }
        return flash;
    }

    private static float wrap(float value, float period) {
        // A floor-based modulo that stays in [0, period) for negatives too: wrap(−3, 20) = −3 + 20
        // = 17.
        return value - period * Mth.m_14143_(value / period);
    }

    /**
     * Each ember starts within ±0.02 of the tip sideways and up to 0.04 above it, drifting upward,
     * with velocity scaled by scale.
     */
    private static void embers(Player player, Crown crown, int point, int count, float scale) {
        Vec3[] tips = freshTips(player, crown);
        if (tips == null) return;
        ClientLevel level = (ClientLevel) player.m_9236_();
        RandomSource random = level.f_46441_;
        Vec3 at = tips[point];
        for (int i = 0; i < count; i++) {
            level.m_7106_(ModParticles.DEMONIC_CROWN_EMBER.get(),
                    at.f_82479_ + (random.m_188500_() - 0.5d) * 0.04d,
                    at.f_82480_ + random.m_188500_() * 0.04d,
                    at.f_82481_ + (random.m_188500_() - 0.5d) * 0.04d,
                    (random.m_188500_() - 0.5d) * 0.025d * scale,
                    (0.012d + random.m_188500_() * 0.025d) * scale,
                    (random.m_188500_() - 0.5d) * 0.025d * scale);
        }
    }

    /**
     * Pushes embers horizontally out from the centroid of all tips, plus random spread.
     */
    private static void burst(Player player, Crown crown, int perPoint, float scale) {
        Vec3[] tips = freshTips(player, crown);
        if (tips == null) return;
        ClientLevel level = (ClientLevel) player.m_9236_();
        RandomSource random = level.f_46441_;
        Vec3 middle = Vec3.f_82478_;
        for (Vec3 tip : tips) middle = middle.m_82549_(tip);
        middle = middle.m_82490_(1d / tips.length);
        for (Vec3 tip : tips) {
            Vec3 out = new Vec3(tip.f_82479_ - middle.f_82479_, 0d, tip.f_82481_ - middle.f_82481_);
            // A tip at the centroid gets no outward direction rather than normalizing a zero
            // vector.
            out = out.m_82556_() < 1e-6d ? Vec3.f_82478_ : out.m_82541_();
            for (int i = 0; i < perPoint; i++) {
                double speed = (0.025d + random.m_188500_() * 0.03d) * scale;
                level.m_7106_(ModParticles.DEMONIC_CROWN_EMBER.get(),
                        tip.f_82479_, tip.f_82480_, tip.f_82481_,
                        out.f_82479_ * speed + (random.m_188500_() - 0.5d) * 0.02d,
                        (0.01d + random.m_188500_() * 0.03d) * scale,
                        out.f_82481_ * speed + (random.m_188500_() - 0.5d) * 0.02d);
            }
        }
    }

    /** Fresh tips of this client\'s level, or {@code null} if the cache is stale. */
    private static Vec3[] freshTips(Player player, Crown crown) {
        // Returns null when note hasn't run within FRESH_TICKS ticks, so no particles spawn at
        // outdated positions.
        if (!(player.m_9236_() instanceof ClientLevel)) return null;
        if (crown.tips == null || player.m_9236_().m_46467_() - crown.tipsTime > FRESH_TICKS) return null;
        return crown.tips;
    }
}
