/*
 * Spreads damage over time by paying each wound in five instalments, one every 20 ticks across 100
 * ticks. The last instalment takes whatever is left, so rounding never leaves a remainder. Callers
 * add damage, and advance returns the sum due at the given tick. snapshot and restore store ticks
 * left rather than start times, so a restored wound resumes on a new clock.
 */
package com.taldania.marrelics.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class DeferredDamageSchedule {
    public static final int DURATION = 100;
    public static final int INTERVAL = 20;
    public static final int PAYMENTS = DURATION / INTERVAL;

    public record SavedWound(int id, double remaining, int ticks) {}

    private final List<Wound> wounds = new ArrayList<>();

    /**
     * Non-finite or non-positive amounts are dropped. Damage added on the same tick as a wound
     * that has not yet advanced joins that wound: it keeps that wound's id and recomputes the
     * instalment. Otherwise a new wound starts.
     */
    public void add(double amount, long now, int id) {
        if (!Double.isFinite(amount) || amount <= 0) return;
        for (Wound wound : wounds) {
            if (wound.started != now || wound.elapsedTicks != 0) continue;
            wound.remaining += amount;
            wound.perPayment = wound.remaining / PAYMENTS;
            return;
        }
        wounds.add(new Wound(id, amount, DURATION, now));
    }

    /**
     * Example: 10 added at tick 0 pays 2 at tick 20. At tick 65, 65/20 - 20/20 = 2 boundaries pay
     * 4. At tick 130, elapsed clamps to 100, the remaining 4 is paid and the wound is removed. A
     * tick at or before the last recorded one pays nothing.
     */
    public double advance(long now) {
        double due = 0.0;
        for (Iterator<Wound> iterator = wounds.iterator(); iterator.hasNext();) {
            Wound wound = iterator.next();
            int elapsed = (int) Math.max(0, Math.min(DURATION, now - wound.started));
            if (elapsed <= wound.elapsedTicks) continue;
            int pulses = elapsed / INTERVAL - wound.elapsedTicks / INTERVAL;
            wound.elapsedTicks = elapsed;
            if (pulses == 0) continue;
            double amount = elapsed == DURATION
                    ? wound.remaining
                    : Math.min(wound.remaining, wound.perPayment * pulses);
            due += amount;
            wound.remaining -= amount;
            if (elapsed == DURATION) iterator.remove();
        }
        return due;
    }

    public double remaining() {
        double total = 0.0;
        for (Wound wound : wounds) total += wound.remaining;
        return total;
    }

    public boolean isEmpty() { return wounds.isEmpty(); }

    /**
     * Saved ticks are always 1 to 100, because wounds that reach 100 elapsed ticks have already
     * been removed, so restore accepts every entry that still has damage left; the returned list
     * is unmodifiable.
     */
    public List<SavedWound> snapshot() {
        List<SavedWound> saved = new ArrayList<>(wounds.size());
        for (Wound wound : wounds) {
            saved.add(new SavedWound(wound.id, wound.remaining,
                    DURATION - wound.elapsedTicks));
        }
        return List.copyOf(saved);
    }

    public static DeferredDamageSchedule restore(List<SavedWound> saved, long now) {
        DeferredDamageSchedule schedule = new DeferredDamageSchedule();
        for (SavedWound wound : saved) {
            if (!Double.isFinite(wound.remaining) || wound.remaining <= 0
                    || wound.ticks <= 0 || wound.ticks > DURATION) continue;
            schedule.wounds.add(new Wound(
                    wound.id, wound.remaining, wound.ticks, now));
        }
        return schedule;
    }

    private static final class Wound {
        final int id;
        final long started;
        double remaining;
        double perPayment;
        int elapsedTicks;

        /**
         * Rebuilds progress from ticks left. For example, ticks 30 gives 70 elapsed, so 3
         * instalments have passed, perPayment is remaining / 2, and started is set 70 ticks back.
         */
        Wound(int id, double remaining, int ticks, long now) {
            this.id = id;
            this.remaining = remaining;
            this.elapsedTicks = DURATION - ticks;
            this.perPayment = remaining / (PAYMENTS - elapsedTicks / INTERVAL);
            this.started = now - elapsedTicks;
        }
    }
}
