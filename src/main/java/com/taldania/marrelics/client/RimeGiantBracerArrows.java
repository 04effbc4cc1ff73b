/*
 * Draws a particle trail behind arrows whose entity ids were passed to mark. At the end of each
 * client tick the handler looks up each id in the level, waiting up to MISSING_TICKS ticks for it
 * to appear, and records a start point once it does. On later ticks lay scatters particles along
 * the segment from the recorded point to the arrow's new position, then moves the recorded point
 * forward. All state is the static WAKES map, which is emptied by clearAll or when no level is
 * loaded.
 */
package com.taldania.marrelics.client;

import com.taldania.marrelics.registry.ModParticles;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "marrelics", value = Dist.CLIENT)
public final class RimeGiantBracerArrows {

    private RimeGiantBracerArrows() {
    }

    /**
     * An id that never resolves is removed on its 21st failed lookup, because the counter is
     * pre-incremented and compared with >.
     */
    private static final int MISSING_TICKS = 20;

    /**
     * Squared 0.1-block minimum travel, compared against a squared distance so no square root is
     * needed.
     */
    private static final double FLYING_SQR = 0.1 * 0.1;

    /**
     * One particle place per 0.6 blocks flown. For example, 2.0 blocks gives ceil(3.33) = 4
     * places, capped at MOST_PLACES.
     */
    private static final double SPACING = 0.6;
    private static final int MOST_PLACES = 8;
    /**
     * Total jitter per axis, so each point lands within ±0.07 of the segment.
     */
    private static final double SPREAD = 0.14;
    private static final double FACE_SQR = 1.5 * 1.5;
    private static final double RANGE_SQR = 36.0 * 36.0;

    /**
     * arrow stays null until the id resolves, missing counts failed lookups, and x/y/z is where
     * the next segment starts.
     */
    private static final class Wake {
        Entity arrow;
        int missing;
        double x;
        double y;
        double z;
    }

    private static final Int2ObjectMap<Wake> WAKES = new Int2ObjectOpenHashMap<>();

    /**
     * A repeated mark keeps the existing wake, so its counter and start point are not reset.
     */
    public static void mark(int arrowId) {
        if (!WAKES.containsKey(arrowId)) {
            WAKES.put(arrowId, new Wake());
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || WAKES.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) {
            WAKES.clear();
            return;
        }
        if (mc.m_91104_()) {
            return;
        }

        Vec3 eye = mc.f_91063_.m_109153_().m_90583_();
        RandomSource random = level.f_46441_;

        // An explicit iterator lets entries be removed mid-loop through iter.remove.
        ObjectIterator<Int2ObjectMap.Entry<Wake>> iter = WAKES.int2ObjectEntrySet().iterator();
        while (iter.hasNext()) {
            Int2ObjectMap.Entry<Wake> entry = iter.next();
            Wake wake = entry.getValue();

            if (wake.arrow == null) {
                // The arrow may not have reached the client yet; give it a few ticks to appear.
                Entity entity = level.m_6815_(entry.getIntKey());
                if (entity == null) {
                    if (++wake.missing > MISSING_TICKS) {
                        iter.remove();
                    }
                    continue;
                }
                // The first sighting only records a start point, so no particles are drawn until
                // the following tick.
                wake.arrow = entity;
                wake.x = entity.f_19854_;
                wake.y = entity.f_19855_;
                wake.z = entity.f_19856_;
                continue;
            }

            Entity arrow = wake.arrow;
            if (arrow.m_9236_() != level) {
                iter.remove();
                continue;
            }
            // When this check holds, the trail is laid one last time to the position from the
            // accessor methods and the wake is then dropped.
            if (arrow.m_213877_()) {
                lay(level, wake, arrow.m_20185_(), arrow.m_20186_(), arrow.m_20189_(), eye, random);
                iter.remove();
                continue;
            }
            // The normal per-tick step. lay also advances the recorded point, so consecutive
            // segments join end to end.
            lay(level, wake, arrow.f_19854_, arrow.f_19855_, arrow.f_19856_, eye, random);
        }
    }

    /**
     * An early return leaves the start point unchanged, so small per-tick movements add up until
     * the gap exceeds 0.1 blocks.
     */
    private static void lay(ClientLevel level, Wake wake, double toX, double toY, double toZ, Vec3 eye,
            RandomSource random) {
        double dx = toX - wake.x;
        double dy = toY - wake.y;
        double dz = toZ - wake.z;
        double flown = dx * dx + dy * dy + dz * dz;
        if (flown < FLYING_SQR) {
            return;
        }

        // Arrows out of range draw nothing but still advance the start point, so a later segment
        // does not stretch back across the skipped distance.
        if (eye.m_82531_(toX, toY, toZ) <= RANGE_SQR) {
            int places = Mth.m_14045_(Mth.m_14165_(Math.sqrt(flown) / SPACING), 1, MOST_PLACES);
            for (int i = 0; i < places; i++) {
                // Each place gets a random spot inside its own 1/places slice. With 4 places, i =
                // 2 lands between 0.5 and 0.75 along the segment.
                double along = (i + random.m_188500_()) / places;
                double x = wake.x + dx * along + (random.m_188500_() - 0.5) * SPREAD;
                double y = wake.y + dy * along + (random.m_188500_() - 0.5) * SPREAD;
                double z = wake.z + dz * along + (random.m_188500_() - 0.5) * SPREAD;

                // Skip particles right in front of the camera.
                if (eye.m_82531_(x, y, z) < FACE_SQR) {
                    continue;
                }

                // Each point has an 80% chance of a slowly drifting trail particle (±0.008 per
                // axis) and an independent 30% chance of a still glint.
                if (random.m_188501_() < 0.8f) {
                    level.m_7106_(ModParticles.RIME_TRAIL.get(), x, y, z,
                            (random.m_188500_() - 0.5) * 0.016,
                            (random.m_188500_() - 0.5) * 0.016,
                            (random.m_188500_() - 0.5) * 0.016);
                }
                if (random.m_188501_() < 0.3f) {
                    level.m_7106_(ModParticles.RIME_GLINT.get(), x, y, z, 0.0, 0.0, 0.0);
                }
            }

            // There is an 18% chance per call of a shard at the arrow's end. It carries a tenth of
            // the segment's motion plus an upward push of 0.02 to 0.07.
            if (random.m_188501_() < 0.18f && eye.m_82531_(toX, toY, toZ) >= FACE_SQR) {
                level.m_7106_(ModParticles.RIME_SHARD.get(), toX, toY, toZ,
                        dx * 0.1 + (random.m_188500_() - 0.5) * 0.06,
                        dy * 0.1 + 0.02 + random.m_188500_() * 0.05,
                        dz * 0.1 + (random.m_188500_() - 0.5) * 0.06);
            }
        }

        wake.x = toX;
        wake.y = toY;
        wake.z = toZ;
    }

    public static void clearAll() {
        WAKES.clear();
    }
}
