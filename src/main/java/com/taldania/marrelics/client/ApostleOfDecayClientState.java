package com.taldania.marrelics.client;

import com.taldania.marrelics.client.render.ApostleOfDecayRot;
import com.taldania.marrelics.client.render.ApostleOfDecayVisuals;
import com.taldania.marrelics.network.packet.ApostleOfDecayS2CPacket;
import com.taldania.marrelics.registry.ModParticles;
import com.taldania.marrelics.util.Allies;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

// Client-side state of the relic's eye: where the pupil looks, the slit, the
// lids, the drips filling and falling, and the spores coming off it. Server
// packets trigger the events; everything else is simulated here each tick.
@Mod.EventBusSubscriber(modid = "marrelics", value = Dist.CLIENT)
public final class ApostleOfDecayClientState {

    // Tip points and drips on the eye, and how far the pupil can roll from
    // centre, in face-local units.
    public static final int POINTS = 4;
    public static final int DRIPS = 5;
    public static final float REACH_X = 0.45F;
    public static final float REACH_Y = 0.30F;

    // Eye-local angle (radians) at which the pupil reaches the edge of its travel.
    private static final double LOOK_ANGLE = 0.80D;

    // The slit width as a multiplier: narrower in bright light, wider in the
    // dark, always kept within SLIT_MIN..SLIT_MAX.
    private static final float SLIT_BRIGHT = 0.80F;
    private static final float SLIT_DARK = 1.22F;
    private static final float SLIT_MIN = 0.45F;
    private static final float SLIT_MAX = 1.40F;

    // Ticks between random gaze shifts.
    private static final int WANDER_MIN = 22;
    private static final int WANDER_MAX = 80;
    // The nearest-prey search re-runs this often, not every tick per eye.
    private static final int SEARCH_TICKS = 8;
    // How long a server glance overrules the wander.
    private static final int GLANCE_TICKS = 30;
    // A bite is a glance too, just a shorter one.
    private static final int BITE_GLANCE_TICKS = 16;
    // How far the eye looks for prey while the relic isn't running.
    private static final double DOZE_WATCH = 6.0D;
    // The eye looks back at the camera when the camera is this close and
    // pointed this squarely at it.
    private static final double STARE_RANGE = 12.0D;
    private static final double STARE_COS = 0.965D;
    private static final int BLINK_MIN = 60;
    private static final int BLINK_MAX = 150;
    private static final float DOUBLE_BLINK = 0.18F;
    // How far the lids droop while the relic isn't running.
    private static final float DROWSE = 0.34F;

    // The heartbeat period while running; a bite this soon after a beat is
    // merged into it.
    private static final int BEAT_TICKS = 20;
    private static final int MERGE_TICKS = 10;
    // Period of the idle glow's breathing.
    private static final int BREATH_TICKS = 100;

    // Drip growth per tick, before a random 0.5..1.5 factor.
    private static final float SWELL_DOZING = 1.0F / 110F;
    private static final float SWELL_RUNNING = 1.0F / 55F;
    // A full drop hangs this long before it lets go.
    private static final int RIPE_TICKS = 8;

    // How long the ring after a communion lasts.
    private static final float RING_TICKS = 14F;
    // The noted eye frame is only trusted this many ticks.
    private static final int FRESH_TICKS = 3;
    // Eyes farther than 48 blocks from the camera aren't simulated.
    private static final double RANGE_SQR = 48D * 48D;

    // A time long past, for events that haven't happened yet.
    private static final long NEVER = -2305843009213693952L;

    // The last aura state the server sent for an entity.
    private record Aura(boolean running, float radius) {}

    private static final Map<Integer, Aura> AURAS = new HashMap<>();
    private static final Map<UUID, Eye> EYES = new HashMap<>();

    private ApostleOfDecayClientState() {}

    public static void accept(ApostleOfDecayS2CPacket pkt) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        long now = level.m_46467_();
        Entity subject = level.m_6815_(pkt.entityId());

        if (pkt.kind() == 0) {
            Aura old = AURAS.put(pkt.entityId(), new Aura(pkt.running(), pkt.radius()));
            // An eye only wakes on a change from not running to running that has been seen. The
            // first aura packet for an entity has no old value, so it never counts as a wake.
            if (pkt.running() && old != null && !old.running()
                    && subject instanceof Player p && ApostleOfDecayVisuals.shows(p)) {
                // The aura just started running: the eye wakes.
                eye(p).wake = now;
                ApostleOfDecayRot.fire(p.m_20148_(), ApostleOfDecayRot.Kind.BITE);
            }
            return;
        }

        // Every kind except 0 needs a player who shows the relic. Packets for anyone else are
        // dropped without creating an Eye.
        if (!(subject instanceof Player p) || !ApostleOfDecayVisuals.shows(p)) return;
        Eye eye = eye(p);
        switch (pkt.kind()) {
            case 1 -> {
                glance(eye, pkt.targetId(), now + BITE_GLANCE_TICKS);
                // A bite close behind a beat takes that beat's time, so the
                // two read as one pulse.
                eye.bite = now - eye.beat <= MERGE_TICKS ? eye.beat : now;
                ApostleOfDecayRot.fire(p.m_20148_(), ApostleOfDecayRot.Kind.BITE);
                spores(level, eye, 2 + level.f_46441_.m_188503_(2), 1.0F, false);
            }
            case 2 -> {
                eye.communion = now;
                ApostleOfDecayRot.fire(p.m_20148_(), ApostleOfDecayRot.Kind.COMMUNION);
                // Every drip fills at once, and they fall one after another.
                for (int i = 0; i < DRIPS; i++) {
                    eye.swell[i] = 1.0F;
                    // The ripe counter starts higher for lower indices, so drip 0 lets go first.
                    // With RIPE_TICKS 8, drip 0 starts at 7 and falls on the next tick, drip 4
                    // starts at 3 and falls five ticks later. Math.max keeps a drip that was
                    // already further along.
                    eye.ripe[i] = Math.max(eye.ripe[i], RIPE_TICKS - 1 - i);
                }
                spores(level, eye, 12, 2.4F, true);
            }
            case 3 -> {
                // Glance at the struck target.
                glance(eye, pkt.targetId(), now + GLANCE_TICKS);
                ApostleOfDecayRot.fire(p.m_20148_(), ApostleOfDecayRot.Kind.ROT);
            }
            default -> {}
        }
    }

    public static boolean running(Entity owner) {
        Aura a = AURAS.get(owner.m_19879_());
        return a != null && a.running();
    }

    public static float radius(Entity owner) {
        Aura a = AURAS.get(owner.m_19879_());
        return a == null ? 0F : a.radius();
    }

    // The eye's current world-space frame, tip points and drip points, kept for
    // the tick simulation.
    public static void note(LivingEntity wearer, Vec3 eye, Vec3 left, Vec3 down, Vec3 forward,
                            Vec3[] tips, Vec3[] drops) {
        if (!(wearer instanceof Player p)) return;
        Eye e = eye(p);
        e.eye = eye;
        e.left = left;
        e.down = down;
        e.forward = forward;
        e.tips = tips;
        e.drops = drops;
        e.notedAt = wearer.m_9236_().m_46467_();
    }

    public static float pupilX(LivingEntity wearer, float pt) {
        Eye e = EYES.get(wearer.m_20148_());
        return e == null ? 0F : Mth.m_14179_(pt, e.xo, e.x);
    }

    public static float pupilY(LivingEntity wearer, float pt) {
        Eye e = EYES.get(wearer.m_20148_());
        return e == null ? 0F : Mth.m_14179_(pt, e.yo, e.y);
    }

    public static float pupilWidth(LivingEntity wearer, float pt) {
        Eye e = EYES.get(wearer.m_20148_());
        if (e == null) return 1F;
        double now = wearer.m_9236_().m_46467_() + pt;
        float w = Mth.m_14179_(pt, e.slitO, e.slit);
        w *= 1F - 0.50F * throb(e, now);
        w *= 1F + 0.30F * pulse(now - e.wake, 5F);
        w = Mth.m_14179_(flash(e, now), w, SLIT_MAX);
        return Mth.m_14036_(w, SLIT_MIN, SLIT_MAX);
    }

    // How far the lids have drawn toward shut, 0..1. Fully shut while the
    // wearer sleeps.
    public static float lids(LivingEntity wearer, float pt) {
        if (wearer.m_5803_()) return 1F;
        Eye e = EYES.get(wearer.m_20148_());
        if (e == null) return running(wearer) ? 0F : DROWSE;
        double now = wearer.m_9236_().m_46467_() + pt;
        float shut = Math.max(blink(now - e.blink), Mth.m_14179_(pt, e.drowseO, e.drowse));
        // A communion or a wake forces the lids open.
        float open = Math.max(flash(e, now), pulse(now - e.wake, 5F));
        return shut * (1F - Mth.m_14036_(open * 1.5F, 0F, 1F));
    }

    // The drip's visible size; a full drip wobbles while it ripens.
    public static float swell(LivingEntity wearer, int i, float pt) {
        Eye e = EYES.get(wearer.m_20148_());
        if (e == null) return 0.6F;
        float s = Mth.m_14179_(pt, e.swellO[i], e.swell[i]);
        if (e.ripe[i] > 0) s += 0.10F * Mth.m_14031_((e.ripe[i] + pt) * 1.9F);
        return s;
    }

    // Overall glow, 0..1: a slow breath, brighter while running, plus the
    // pulses of beats, bites, communions and wakes.
    public static float glow(LivingEntity wearer, float pt) {
        long t = wearer.m_9236_().m_46467_();
        float g = 0.5F + 0.10F * Mth.m_14031_(((t % BREATH_TICKS) + pt) / BREATH_TICKS * ((float) Math.PI * 2F))
                + (running(wearer) ? 0.2F : 0.0F);
        Eye e = EYES.get(wearer.m_20148_());
        if (e != null) {
            double now = t + pt;
            g += 0.45F * throb(e, now) + 0.8F * flash(e, now) + 0.3F * pulse(now - e.wake, 6F);
        }
        return Math.min(1F, g);
    }

    // Extra glow from running and from events, not clamped.
    public static float flare(LivingEntity wearer, float pt) {
        Eye e = EYES.get(wearer.m_20148_());
        if (e == null) return 0F;
        double now = wearer.m_9236_().m_46467_() + pt;
        float f = running(wearer) ? 0.1F : 0.0F;
        return f + 0.45F * throb(e, now) + 1.4F * flash(e, now) + 0.6F * pulse(now - e.wake, 6F);
    }

    // How far the communion ring has travelled, 0..1, or -1 when there is none.
    public static float ring(LivingEntity wearer, float pt) {
        Eye e = EYES.get(wearer.m_20148_());
        if (e == null) return -1F;
        double age = (wearer.m_9236_().m_46467_() - e.communion) + pt;
        return age < 0D || age >= RING_TICKS ? -1F : (float) (age / RING_TICKS);
    }

    // An animation reached a channel: channels 1..POINTS are the tips, which may
    // shed a spore; the ones after that feed the drips.
    public static void onChannelReached(Player who, int channel, ApostleOfDecayRot.Kind kind) {
        Eye e = EYES.get(who.m_20148_());
        if (e == null || !(who.m_9236_() instanceof ClientLevel level)) return;
        if (channel <= POINTS) {
            // This depends on the declared order of Kind. Every kind from HEARTBEAT onward in that
            // order may shed a spore, and kinds declared before it never do.
            if (kind.ordinal() >= ApostleOfDecayRot.Kind.HEARTBEAT.ordinal()
                    && level.f_46441_.m_188501_() < 0.35F) {
                int p = channel - 1;
                if (fresh(e, level.m_46467_())) {
                    spore(level, e.tips[p], e.tips[p].m_82546_(e.eye), 0.6F);
                }
            }
            return;
        }
        // Channels after the tips map to drips starting at 0. With POINTS 4, channel 5 is drip 0
        // and channel 9 is drip 4. Higher channels are ignored.
        int i = channel - POINTS - 1;
        if (i >= DRIPS) return;
        float feed = switch (kind) {
            case IDLE -> 0.04F;
            case HEARTBEAT -> 0.10F;
            case ROT -> 0.08F;
            case BITE -> 0.22F;
            case COMMUNION -> 1.0F;
        };
        e.swell[i] = Math.min(1F, e.swell[i] + feed);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) {
            clearAll();
            return;
        }
        if (mc.m_91104_()) return;

        long now = level.m_46467_();
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        Set<UUID> seen = new HashSet<>();

        for (AbstractClientPlayer p : level.m_6907_()) {
            if (!ApostleOfDecayVisuals.shows(p)) continue;
            // Players beyond 48 blocks are dropped from 'seen' too, so their Eye is discarded
            // below and starts over with fresh random drips when they come back.
            if (p.m_20238_(cam) > RANGE_SQR) continue;
            seen.add(p.m_20148_());
            step(mc, level, p, eye(p), now);
        }
        // Any eye not simulated this tick is removed here, so the map only ever holds eyes that
        // are shown and in range.
        EYES.keySet().retainAll(seen);

        // Every 100 ticks, drop auras whose entity is no longer in the level.
        if (now % BREATH_TICKS == 0L) AURAS.keySet().removeIf(id -> level.m_6815_(id) == null);
    }

    public static void clearAll() {
        AURAS.clear();
        EYES.clear();
    }

    // --- the simulation ---

    private static void step(Minecraft mc, ClientLevel level, Player wearer, Eye eye, long now) {
        RandomSource rnd = level.f_46441_;
        boolean awake = running(wearer);
        boolean near = fresh(eye, now); // was this eye noted recently?
        boolean firstPerson = wearer == mc.m_91288_() && !mc.f_91063_.m_109153_().m_90594_();

        // Last tick's values, for the renderer to interpolate with pt.
        eye.xo = eye.x;
        eye.yo = eye.y;
        eye.slitO = eye.slit;
        eye.drowseO = eye.drowse;
        System.arraycopy(eye.swell, 0, eye.swellO, 0, DRIPS);

        // --- where is it looking ---
        Vec3 look = near ? target(mc, level, wearer, eye, now, awake) : null;
        if (look != null) {
            aim(eye, look);
            // While a target holds the gaze, the wander timer keeps getting pushed back, so the
            // eye cannot drift off as soon as the target is lost.
            eye.nextWander = now + WANDER_MIN;
        } else if (now >= eye.nextWander) {
            boolean center = rnd.m_188501_() < 0.3F;
            eye.aimX = center ? 0F : (rnd.m_188501_() * 2F - 1F) * REACH_X * 0.85F;
            eye.aimY = center ? 0F : (rnd.m_188501_() * 2F - 1F) * REACH_Y * 0.7F;
            eye.nextWander = now + WANDER_MIN + rnd.m_188503_(WANDER_MAX - WANDER_MIN + 1);
        }

        // Spring toward the aim point.
        eye.vx = eye.vx * 0.4F + (eye.aimX - eye.x) * 0.45F;
        eye.vy = eye.vy * 0.4F + (eye.aimY - eye.y) * 0.45F;
        eye.x = Mth.m_14036_(eye.x + eye.vx, -REACH_X, REACH_X);
        eye.y = Mth.m_14036_(eye.y + eye.vy, -REACH_Y, REACH_Y);
        if (rnd.m_188501_() < 0.3F) { // the saccade: the eye is never quite still
            eye.x = Mth.m_14036_(eye.x + (rnd.m_188501_() - 0.5F) * 0.05F, -REACH_X, REACH_X);
            eye.y = Mth.m_14036_(eye.y + (rnd.m_188501_() - 0.5F) * 0.04F, -REACH_Y, REACH_Y);
        }

        // --- the slit ---
        if (near) {
            int light = level.m_46803_(BlockPos.m_274446_(eye.eye));
            // The slit eases 6% per tick toward a target set by light. Light 15 gives SLIT_BRIGHT
            // 0.80, light 0 gives SLIT_DARK 1.22, and light 7 gives about 1.02.
            eye.slit += (Mth.m_14179_(light / 15F, SLIT_DARK, SLIT_BRIGHT) - eye.slit) * 0.06F;
        }
        // The lids droop while the relic is idle.
        eye.drowse += ((awake ? 0F : DROWSE) - eye.drowse) * 0.15F;

        // --- blinking ---
        if (eye.nextBlink == NEVER) eye.nextBlink = now + BLINK_MIN + rnd.m_188503_(BLINK_MAX - BLINK_MIN + 1);
        if (now >= eye.nextBlink) {
            eye.blink = now;
            // The follow-up blink comes 9 ticks later. A blink lasts 7 ticks, so the two blinks
            // never overlap.
            eye.nextBlink = rnd.m_188501_() < DOUBLE_BLINK
                    ? now + 9
                    : now + BLINK_MIN + rnd.m_188503_(BLINK_MAX - BLINK_MIN + 1);
        }
        // A fresh hit makes the eye blink, unless it is already blinking.
        boolean hurting = wearer.f_20916_ > 0;
        // The blink fires only on the rising edge of the hurt timer. The 7-tick guard matches the
        // length of a blink, so a blink already in progress is not restarted.
        if (hurting && !eye.hurt && now - eye.blink > 7) eye.blink = now;
        eye.hurt = hurting;

        // --- the heartbeat while running ---
        if (awake && now % BEAT_TICKS == 0L && now - eye.bite > MERGE_TICKS) {
            eye.beat = now;
            ApostleOfDecayRot.fire(wearer.m_20148_(), ApostleOfDecayRot.Kind.HEARTBEAT);
        }

        // Drips fill; a full one ripens, then falls and starts over.
        float rate = awake ? SWELL_RUNNING : SWELL_DOZING;
        for (int i = 0; i < DRIPS; i++) {
            if (eye.swell[i] < 1F) {
                eye.swell[i] = Math.min(1F, eye.swell[i] + rate * (0.5F + rnd.m_188501_()));
                eye.ripe[i] = 0;
            } else if (++eye.ripe[i] >= RIPE_TICKS) {
                // The drop particle needs a fresh frame. Without one, the drip still resets but
                // nothing falls.
                if (near) fall(level, eye.drops[i], rnd);
                eye.swell[i] = 0F;
                eye.swellO[i] = 0F;
                eye.ripe[i] = 0;
            }
        }

        // A stray spore while running, fewer in first person.
        if (awake && near) {
            float chance = firstPerson ? 0.03F : 0.12F;
            if (rnd.m_188501_() < chance) spores(level, eye, 1, 0.5F, false);
        }
    }

    // Where the eye should be looking, or null to let it wander: a server glance
    // first, then the nearest prey, then the camera if it is staring at the eye.
    private static Vec3 target(Minecraft mc, ClientLevel level, Player wearer, Eye eye, long now, boolean awake) {
        if (eye.glanceId >= 0) {
            // A glance is kept only while both its time and its entity last. Either one running
            // out clears it for good.
            Entity e = now < eye.glanceUntil ? level.m_6815_(eye.glanceId) : null;
            if (e != null && e.m_6084_()) return e.m_146892_();
            eye.glanceId = -1;
        }
        // The search result is cached for SEARCH_TICKS. Between searches, a cached prey that dies
        // or unloads is cleared, and the eye falls back to the camera check.
        if (now >= eye.nextSearch) {
            eye.nextSearch = now + SEARCH_TICKS;
            eye.preyId = prey(level, wearer, awake);
        }
        if (eye.preyId >= 0) {
            Entity e = level.m_6815_(eye.preyId);
            if (e != null && e.m_6084_()) return e.m_146892_();
            eye.preyId = -1;
        }
        Camera cam = mc.f_91063_.m_109153_();
        Vec3 camPos = cam.m_90583_();
        Vec3 to = eye.eye.m_82546_(camPos);
        double dist = to.m_82553_();
        // The 0.25 lower bound avoids dividing by a near-zero distance. 'to' points from the
        // camera to the eye, so the camera's forward vector must point at the eye within about 15
        // degrees, since the cosine is 0.965.
        if (dist > 0.25D && dist < STARE_RANGE) {
            Vector3f fwd = cam.m_253058_();
            if ((to.f_82479_ * fwd.x() + to.f_82480_ * fwd.y() + to.f_82481_ * fwd.z()) / dist > STARE_COS) return camPos;
        }
        return null;
    }

    // The nearest prey: anything hostile to the wearer within the aura while
    // running, otherwise monsters within six blocks.
    private static int prey(ClientLevel level, Player wearer, boolean awake) {
        // The running search never goes below 3 blocks, even when no aura radius is known and
        // radius() returns 0.
        double reach = awake ? Math.max(3D, radius(wearer)) : 6D;
        AABB box = wearer.m_20191_().m_82400_(reach);
        // Starting 'best' at reach squared drops entities that sit in the corners of the box but
        // lie farther than 'reach' away.
        double best = reach * reach;
        LivingEntity pick = null;
        for (LivingEntity e : level.m_45976_(LivingEntity.class, box)) {
            if (e == wearer || !e.m_6084_() || e.m_20145_() || e.m_5833_() || e instanceof ArmorStand) continue;
            if (!(awake ? Allies.isHostile(wearer, e) : e instanceof Enemy)) continue;
            double d = e.m_20280_(wearer);
            if (d < best) {
                best = d;
                pick = e;
            }
        }
        return pick == null ? -1 : pick.m_19879_();
    }

    // Aim in the eye's own frame, so the pan stays correct however the body is
    // holding its head.
    private static void aim(Eye eye, Vec3 at) {
        Vec3 to = at.m_82546_(eye.eye);
        double lx = to.m_82526_(eye.left);
        double ly = to.m_82526_(eye.down);
        double fz = to.m_82526_(eye.forward);
        double ax = Math.atan2(lx, fz); // angle off the eye's axis, sideways
        double ay = Math.atan2(ly, Math.sqrt(lx * lx + fz * fz));
        // Angles past LOOK_ANGLE clamp to the edge of travel. For example, 0.4 rad sideways gives
        // 0.5 * REACH_X, which is 0.225.
        eye.aimX = (float) Mth.m_14008_(ax / LOOK_ANGLE, -1D, 1D) * REACH_X;
        eye.aimY = (float) Mth.m_14008_(ay / LOOK_ANGLE, -1D, 1D) * REACH_Y;
    }

    private static void glance(Eye eye, int id, long until) {
        if (id < 0) return;
        eye.glanceId = id;
        eye.glanceUntil = until;
    }

    // Whether the frame note() last handed in is recent enough to use.
    private static boolean fresh(Eye eye, long now) {
        return eye.eye != null && now - eye.notedAt <= FRESH_TICKS;
    }

    // A drip falling off the eye.
    private static void fall(ClientLevel level, Vec3 pos, RandomSource rnd) {
        level.m_7106_(ModParticles.APOSTLE_DRIP.get(), pos.f_82479_, pos.f_82480_ - 0.01D, pos.f_82481_,
                (rnd.m_188500_() - 0.5D) * 0.004D, -0.02D, (rnd.m_188500_() - 0.5D) * 0.004D);
    }

    // With 'up' the spores burst out of the eye itself; otherwise they leave
    // the drips or the tips. 'force' scales their speed.
    private static void spores(ClientLevel level, Eye eye, int n, float force, boolean up) {
        // Every emit point comes from the noted frame, so nothing is spawned when that frame is
        // stale or has not been set yet.
        if (!fresh(eye, level.m_46467_())) return;
        RandomSource rnd = level.f_46441_;
        for (int i = 0; i < n; i++) {
            if (up) {
                // The y offset is biased upward, ranging from -0.35 to 0.65, so burst spores tend
                // to rise.
                Vec3 out = new Vec3(rnd.m_188500_() - 0.5D, rnd.m_188500_() - 0.35D, rnd.m_188500_() - 0.5D);
                spore(level, eye.eye, out, force);
            } else {
                // Most come off the drips, some off the tips.
                Vec3 p = rnd.m_188501_() < 0.6F ? eye.drops[rnd.m_188503_(DRIPS)] : eye.tips[rnd.m_188503_(POINTS)];
                spore(level, p, p.m_82546_(eye.eye), force);
            }
        }
    }

    // 'p' is the emit point; 'out' is the drift direction.
    private static void spore(ClientLevel level, Vec3 p, Vec3 out, float force) {
        RandomSource rnd = level.f_46441_;
        // A zero direction falls back to no drift, and the speed then comes only from the upward
        // term.
        Vec3 dir = out.m_82556_() < 1.0E-8D ? Vec3.f_82478_ : out.m_82541_();
        double speed = (0.006D + rnd.m_188500_() * 0.012D) * force;
        level.m_7106_(ModParticles.APOSTLE_SPORE.get(),
                p.f_82479_, p.f_82480_, p.f_82481_,
                dir.f_82479_ * speed, dir.f_82480_ * speed + 0.004D + rnd.m_188500_() * 0.008D, dir.f_82481_ * speed);
    }

    // A blink: shut over two ticks, held for one, open again over four.
    private static float blink(double since) {
        if (since < 0D || since >= 7D) return 0F;
        if (since < 2D) return (float) (since / 2D);
        if (since < 3D) return 1F;
        return (float) (1D - (since - 3D) / 4D);
    }

    // A quick rise, then an exponential decay over 'half' ticks; zero before
    // the event and after six times 'half'.
    private static float pulse(double since, float half) {
        if (since < 0D || since > half * 6D) return 0F;
        // The value climbs linearly over the first tick, then decays. For half 5 it peaks near
        // 0.82 at tick 1 and is cut to 0 after tick 30.
        return (float) (Math.min(1D, since) * Math.exp(-since / half));
    }

    // The heartbeat and the bite, as one number.
    private static float throb(Eye eye, double now) {
        return Math.max(0.45F * pulse(now - eye.beat, 4F), pulse(now - eye.bite, 6F));
    }

    private static float flash(Eye eye, double now) {
        return pulse(now - eye.communion, 9F);
    }

    private static Eye eye(Player p) {
        // An Eye is created on first use by any of accept(), note() or step(). Its drips start at
        // random fill levels so that several eyes do not drip in lockstep.
        return EYES.computeIfAbsent(p.m_20148_(), id -> new Eye(p.m_9236_().f_46441_));
    }

    // All the live state for one eye.
    private static final class Eye {
        float x, y, xo, yo;
        float vx, vy;
        float aimX, aimY;
        long nextWander = NEVER;
        int glanceId = -1;
        long glanceUntil = NEVER;
        int preyId = -1;
        long nextSearch = NEVER;

        float slit = 1F, slitO = 1F;
        long blink = NEVER, nextBlink = NEVER;
        float drowse = DROWSE, drowseO = DROWSE;
        boolean hurt;
        long beat = NEVER;
        long bite = NEVER;
        long communion = NEVER;
        long wake = NEVER;

        final float[] swell = new float[DRIPS];
        final float[] swellO = new float[DRIPS];
        final int[] ripe = new int[DRIPS];

        // The last frame handed in by note(), used for aiming and particles.
        Vec3 eye;
        Vec3 left, down, forward;
        Vec3[] tips;
        Vec3[] drops;
        long notedAt = NEVER;

        Eye(RandomSource rnd) {
            for (int i = 0; i < DRIPS; i++) swell[i] = swellO[i] = rnd.m_188501_();
        }
    }
}
