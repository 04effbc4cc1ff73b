/*
 * Paces work at a fraction of the tick rate until a deadline. live is called once per tick and
 * says whether to run, while fraction gives the 0-to-1 progress between runs for smoothing. At or
 * past until, or at a rate of 1 or more, every tick runs.
 */
package com.taldania.marrelics.util;

public final class SlowClock {

    private static final int MAX_GAP = 16;

    private float rate;
    private long until;
    private float acc;
    private long lastRun;
    private int gap = 1;

    public SlowClock(long now, float rate, long until) {
        this.rate = rate;
        this.until = until;
        // Starting at 1 - rate lets the first live call reach the threshold of 1 right away; for
        // example, rate 0.25 gives 0.75 + 0.25 = 1.
        this.acc = 1F - rate;
        this.lastRun = now;
    }

    public void update(float rate, long until) {
        this.rate = rate;
        this.until = until;
    }

    public boolean live(long now) {
        if (now >= until || rate >= 1F) {
            liveWhole(now);
            return true;
        }
        acc += rate;
        if (acc < 1F) return false;
        acc -= 1F;
        lastRun = now;
        gap = nextGap(now);
        return true;
    }

    public void liveWhole(long now) {
        lastRun = now;
        gap = 1;
    }

    /**
     * Counts the ticks until the next run, capped at 16 and at the ticks left before until. For
     * example, at rate 0.25 just after a run acc is 0, and n steps to 4 as owed climbs to 0.75, so
     * fraction two ticks later with partial 0.5 gives 2.5 / 4 = 0.625.
     */
    private int nextGap(long now) {
        int n = 1;
        float owed = acc;
        while (owed + rate < 1F && n < MAX_GAP) {
            owed += rate;
            n++;
        }
        long left = until - now;
        return left > 0 && left < n ? (int) left : n;
    }

    public float fraction(long now, float partial) {
        float t = (now - lastRun + partial) / gap;
        return t < 0F ? 0F : Math.min(t, 1F);
    }

    public boolean expired(long now) {
        return now >= until;
    }

    public float rate() {
        return rate;
    }

    public long until() {
        return until;
    }
}
