/*
 * Records recent strike times per player on the client and spawns frost where bracer spikes finish
 * growing. strike pushes the current game time into a four-slot, newest-first array keyed by UUID,
 * and flare and running read that array. The tick handler drops players whose newest strike is out
 * of the window. For each remaining player, frost takes tip positions from
 * RimeGiantBracerVisuals.lastTips and emits flakes on the tick each spike's arrival time falls in.
 * A tip's arrival is its staggered delay plus its run length.
 */
package com.taldania.marrelics.client;

import com.taldania.marrelics.client.model.RimeGiantBracerModel;
import com.taldania.marrelics.client.render.RimeGiantBracerVisuals;
import com.taldania.marrelics.registry.ModParticles;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "marrelics", value = Dist.CLIENT)
public final class RimeGiantBracerClientState {

    private RimeGiantBracerClientState() {
    }

    /**
     * Marks an empty slot. At a quarter of Long.MIN_VALUE, subtracting it from a non-negative game
     * time stays within the long range.
     */
    public static final long NONE = Long.MIN_VALUE / 4;

    private static final float RUN_TICKS = 6.0f;
    private static final float TOOTH_RUN_TICKS = 4.0f;
    public static final float STAR_TICKS = 9.0f;
    /**
     * Window after a strike during which it drives flare, running and flakes, and keeps the
     * player's entry alive.
     */
    public static final int STRIKE_TICKS = 24;

    /**
     * Number of strike times remembered. A new strike shifts the oldest one out.
     */
    private static final int KEPT = 4;

    private static final double FLAKE_RANGE_SQR = 32.0 * 32.0;

    /**
     * Each array has KEPT slots, newest first, padded with NONE. strikes() hands out this same
     * stored array.
     */
    private static final Map<UUID, long[]> STRIKES = new HashMap<>();

    public static void strike(int bearerId) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        Entity entity = level.m_6815_(bearerId);
        if (!(entity instanceof Player player)) {
            return;
        }
        long now = level.m_46467_();

        long[] times = STRIKES.computeIfAbsent(player.m_20148_(), id -> none());

        // Ignore repeats arriving within the same couple of ticks.
        if (times[0] != NONE && now - times[0] < 2 && now >= times[0]) {
            return;
        }
        // Shifting right by one drops the last slot, so index 0 always holds the newest time.
        System.arraycopy(times, 0, times, 1, KEPT - 1);
        times[0] = now;
    }

    public static long[] strikes(UUID bearer) {
        long[] times = STRIKES.get(bearer);
        // NO_STRIKES is a shared all-NONE array for unknown players. It is set during class setup,
        // before any call can reach this line.
        return times != null ? times : NO_STRIKES;
    }

    private static final long[] NO_STRIKES = none();

    /**
     * True from 0 to 24 ticks after the newest strike. A stamp in the future counts as not
     * running.
     */
    public static boolean running(UUID bearer, long now) {
        long newest = strikes(bearer)[0];
        return newest != NONE && now - newest <= STRIKE_TICKS && now >= newest;
    }

    public static boolean isSpike(int tip) {
        return tip >= 1 && tip <= 12;
    }

    /**
     * (tip*7)%4 gives 0 to 3 for non-negative tips, which halves to a delay of 0, 0.5, 1 or 1.5
     * ticks. For example, tip 3 gives 21 % 4 = 1, so 0.5.
     */
    public static float delay(int tip) {
        return tip * 7 % 4 * 0.5f;
    }

    public static float run(int tip) {
        return isSpike(tip) ? RUN_TICKS : TOOTH_RUN_TICKS;
    }

    /**
     * Tip 3 is a spike, so its arrival is 0.5 + 6 = 6.5 ticks after the strike.
     */
    public static float arrival(int tip) {
        return delay(tip) + run(tip);
    }

    /**
     * Returns the strongest exp(-age/5) among strikes inside the window, using pt for sub-tick
     * smoothness. Age 0 gives 1, age 5 gives about 0.37, and no live strike gives 0.
     */
    public static float flare(UUID bearer, long now, float pt) {
        float flare = 0.0f;
        for (long strike : strikes(bearer)) {
            if (strike == NONE) {
                continue;
            }
            float age = (now - strike) + pt;
            if (age < 0.0f || age > STRIKE_TICKS) {
                continue;
            }

            flare = Math.max(flare, (float) Math.exp(-age / 5.0));
        }
        return flare;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) {
            clearAll();
            return;
        }
        if (mc.m_91104_()) {
            return;
        }
        long now = level.m_46467_();

        // Only the newest slot decides: a player is dropped once it is NONE, older than
        // STRIKE_TICKS, or ahead of the current time.
        STRIKES.entrySet().removeIf(e -> {
            long newest = e.getValue()[0];
            return newest == NONE || now - newest > STRIKE_TICKS || now < newest;
        });

        for (var entry : STRIKES.entrySet()) {
            frost(mc, level, entry.getKey(), entry.getValue(), now);
        }
    }

    private static void frost(Minecraft mc, ClientLevel level, UUID bearer, long[] strikes, long now) {

        // Skips the local player's own bracer while the options' camera check holds.
        if (mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(bearer) && mc.f_91066_.m_92176_().m_90612_()) {
            return;
        }

        List<Vec3[]> arms = RimeGiantBracerVisuals.lastTips(bearer, now);
        if (arms.isEmpty()) {
            return;
        }

        Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
        RandomSource random = level.f_46441_;
        // Maps each position slot to a tip index. The loop below stops at the shorter of the two
        // arrays.
        int[] spikes = RimeGiantBracerModel.TIP_SPIKES;

        // Every remembered strike is checked, so overlapping strikes each emit their own flakes.
        for (long strike : strikes) {
            if (strike == NONE) {
                continue;
            }
            long age = now - strike;
            for (Vec3[] tips : arms) {

                for (int tipIdx = 0; tipIdx < spikes.length && tipIdx < tips.length; tipIdx++) {
                    int tip = spikes[tipIdx];
                    if (!isSpike(tip)) {
                        continue;
                    }
                    // Only on the tick in which the spike reaches its full length.
                    float arrival = arrival(tip);
                    // Fires only when age-1 < arrival <= age, which is one tick per spike. With
                    // arrival 6.5, age 7 fires while ages 6 and 8 skip.
                    if (arrival > age || arrival <= age - 1) {
                        continue;
                    }

                    Vec3 at = tips[tipIdx];
                    // Null tips and tips farther than 32 blocks from the camera are skipped.
                    if (at == null || at.m_82557_(camera) > FLAKE_RANGE_SQR) {
                        continue;
                    }
                    level.m_7106_(ModParticles.RIME_FLAKE.get(), at.f_82479_, at.f_82480_, at.f_82481_,
                            (random.m_188500_() - 0.5) * 0.03,
                            random.m_188500_() * 0.015,
                            (random.m_188500_() - 0.5) * 0.03);
                    if (random.m_188501_() < 0.35f) {
                        level.m_7106_(ModParticles.RIME_GLINT.get(), at.f_82479_, at.f_82480_, at.f_82481_,
                                0.0, 0.0, 0.0);
                    }
                }
            }
        }
    }

    /**
     * Each player gets a fresh array, because strike shifts the stored one in place.
     */
    private static long[] none() {
        long[] times = new long[KEPT];
        Arrays.fill(times, NONE);
        return times;
    }

    public static void clearAll() {
        STRIKES.clear();
    }
}
