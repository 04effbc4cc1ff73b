package com.taldania.marrelics.client;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-side frost overlay state per entity id. It grows a frost coat over time, plays a
 * short hit flash, and starts a thaw once the entity is no longer slowed. Visual state only.
 */
@OnlyIn(Dist.CLIENT)
public final class FrostClientState {

    /** Frost growth window. */
    public static final int GROW_TICKS = 20;
    /** Thaw duration after the slow ends. */
    public static final int THAW_TICKS = 16;
    /** Duration of the hit flash. */
    public static final int FLASH_TICKS = 10;

    /**
     * One frosted entity. Times are in partial-tick game time.
     */
    public static final class Frost {
        /**
         * Growth start time; onSlowed may set it up to GROW_TICKS in the past so the coat begins
         * partly or fully grown.
         */
        private double start;
        /**
         * Negative means still slowed; a value of zero or more is the time the thaw began.
         */
        private double end = -1;
        /**
         * Far in the past so flash() returns 0 before the first real hit.
         */
        private double hit = -1_000_000;
        private float hitStrength;
        /** Set once {@link #markShown} has run for this entry. */
        private boolean shown;
        /** Fixed per-entity phase in radians, derived from the entity id. */
        private final float phase;
        /** Surfaces that keep their coat, compared by identity. */
        @Nullable
        private Set<Object> coated;
        /** Largest size seen so far. */
        private float seenSize;

        private Frost(int id) {
            // Multiplies by a 32-bit constant with wrapping overflow, keeps the top 24 bits and
            // scales them to 0..2π, so each id gets a steady phase.
            this.phase = (((id * 0x9E3779B9) >>> 8) / 16_777_216F) * 6.2831855F;
        }

        /** 0..1 frost formed so far. */
        public float growth(double now) {
            return Mth.m_14036_((float) (now - start) / GROW_TICKS, 0.0F, 1.0F);
        }

        /** 0..1 visible presence; fully on until the slow ends, then fades out. */
        public float presence(double now) {
            // No thaw yet, so the coat stays fully visible whatever the growth.
            if (end < 0) return 1.0F;
            return 1.0F - Mth.m_14036_((float) (now - end) / THAW_TICKS, 0.0F, 1.0F);
        }

        /** 0..1 current hit flash strength, 0 once decayed (or never hit). */
        public float flash(double now) {
            float t = (float) (now - hit);
            // Flash is 0 outside [0, FLASH_TICKS), and also when hit is still the far-past
            // default.
            if (t < 0.0F || t >= FLASH_TICKS) return 0.0F;
            // Ramps up over 1.5 ticks, then fades quadratically; at t=3 and strength 1 that gives
            // 1 * 0.7 * 0.7 = 0.49.
            float rise = Math.min(1.0F, t / 1.5F);
            float fall = 1.0F - t / FLASH_TICKS;
            return hitStrength * rise * fall * fall;
        }

        /**
         * Marks this frost as shown; only the first call has any effect. If the frost is
         * still growing and not thawing, growth restarts from {@code now} with a hit flash.
         *
         * @return true if growth was restarted by this call
         */
        public boolean markShown(double now) {
            if (shown) return false;
            shown = true;
            // Restarts only mid-growth: not thawing, under GROW_TICKS old, and now strictly after
            // start.
            if (end >= 0.0 || (now - start) >= GROW_TICKS || now <= start) {
                return false;
            }
            start = now;
            hit = now;
            return true;
        }

        /** True when the last hit flash was strong. */
        public boolean flashesWhole() { return hitStrength >= 0.5F; }

        public boolean thawing() { return end >= 0.0; }

        public float phase() { return phase; }

        public float seenSize() { return seenSize; }

        /** Records the size if it is larger than any seen before. */
        public void sawSize(float size) {
            if (size > seenSize) seenSize = size;
        }

        public boolean keepsCoat(Object surface) {
            return coated != null && coated.contains(surface);
        }

        /** Remembers a surface that keeps its coat. */
        public void keepCoat(Object surface) {
            // Identity set: surfaces that compare equal but are different objects count
            // separately.
            if (coated == null) coated = Collections.newSetFromMap(new IdentityHashMap<>(4));
            coated.add(surface);
        }
    }

    /**
     * Static and unsynchronized; every access assumes a single client thread.
     */
    private static final Int2ObjectMap<Frost> FROSTS = new Int2ObjectOpenHashMap<>();

    private FrostClientState() {
    }

    public static boolean isEmpty() {
        return FROSTS.isEmpty();
    }

    @Nullable
    public static Frost get(int id) {
        return FROSTS.get(id);
    }

    /**
     * Registers a slow on the entity. A new entry starts growing now when {@code fresh},
     * otherwise it starts fully grown. A thawing entry resumes from its visible coat.
     *
     * @return whether this call created the entity's entry
     */
    public static boolean onSlowed(int id, boolean fresh, double now) {
        Frost frost = FROSTS.get(id);
        boolean created = frost == null;

        if (created) {
            frost = new Frost(id);
            // Backdating by GROW_TICKS makes growth() return 1 at once.
            frost.start = fresh ? now : now - GROW_TICKS; // start fully grown when not fresh
            FROSTS.put(id, frost);
        } else if (frost.end >= 0) {
            // Resume from the visible coat instead of resetting it to zero.
            float visibleSize = frost.growth(frost.end) * frost.presence(now);
            // Backdates start so growth(now) equals the coat still showing; for example,
            // half-thawed at full growth gives visibleSize 0.5 and start = now - 10.
            frost.start = now - GROW_TICKS * Mth.m_14036_(visibleSize, 0.0F, 1.0F);
            frost.end = -1;
        }

        // A newly created entry that is not fresh gets no flash; any repeat slow does.
        if (fresh || !created) {
            frost.hit = now;
            frost.hitStrength = fresh ? 1.0F : 0.45F;
        }
        return created;
    }

    /**
     * Advances every entry: an entry that is no longer slowed starts thawing, and fully
     * thawed entries are removed.
     * @param slowed whether the entity with the given id is still slowed
     * @param onThaw called with the id when a thaw begins
     */
    public static void tick(double now, IntPredicate slowed, IntConsumer onThaw) {
        if (FROSTS.isEmpty()) return;
        for (ObjectIterator<Int2ObjectMap.Entry<Frost>> it = FROSTS.int2ObjectEntrySet().iterator(); it.hasNext();) {
            Int2ObjectMap.Entry<Frost> entry = it.next();
            Frost frost = entry.getValue();
            if (frost.end < 0) {
                // Entities the predicate no longer reports are thawed as well, so they are removed
                // after THAW_TICKS.
                if (!slowed.test(entry.getIntKey())) {
                    frost.end = now;
                    frost.hit = now;
                    frost.hitStrength = 0.55F;
                    onThaw.accept(entry.getIntKey());
                }
            } else if (now - frost.end >= THAW_TICKS) {
                // Removed via the iterator, the only safe way to drop entries during this loop.
                it.remove();
            }
        }
    }

    public static void clearAll() {
        FROSTS.clear();
    }
}
