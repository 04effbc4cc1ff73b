package com.taldania.marrelics.client;

import net.minecraft.util.Mth;

/**
 * Smoothly follows a target position with exponential easing and keeps a cached ground
 * height per game tick.
 */
public final class GroundAnchor {
    /** Squared distance beyond which the anchor snaps instead of easing. */
    private static final double SNAP_DISTANCE_SQR = 16.0;

    private final double horizontalRate;
    private final double verticalRate;

    private double x;
    private double y;
    private double z;
    private boolean positioned;
    /** Time of the last follow call. */
    private double lastFollowTime = Double.NaN;

    /** Game tick the cached ground was set at; {@code Long.MIN_VALUE} means never set. */
    private long groundTick = Long.MIN_VALUE;
    private double groundY;

    /** Exponential follow rates; smaller is softer lag. */
    public GroundAnchor(double horizontalRate, double verticalRate) {
        this.horizontalRate = horizontalRate;
        this.verticalRate = verticalRate;
    }

    public boolean positioned() {
        return positioned;
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    public double z() {
        return z;
    }

    /** True when the cached ground was not set during {@code gameTime}. */
    public boolean needsGroundProbe(long gameTime) {
        // Unequal to any real tick until setGround is called, so the first query always asks for a
        // probe.
        return groundTick != gameTime;
    }

    public void setGround(double y, long gameTime) {
        groundY = y;
        groundTick = gameTime;
    }

    public boolean hasGround() {
        // A sentinel rather than a flag; a ground set on tick Long.MIN_VALUE would read as unset.
        return groundTick != Long.MIN_VALUE;
    }

    public double ground() {
        return groundY;
    }

    /**
     * Pulls the position toward the target by the elapsed time. Snaps when not yet
     * positioned or when the target is more than 4 blocks away.
     *
     * @param time the current time
     */
    public void follow(double tx, double ty, double tz, double time) {
        if (!positioned) {
            x = tx;
            y = ty;
            z = tz;
            positioned = true;
            // Seeds the timer so the first eased step measures from here, not from NaN.
            lastFollowTime = time;
            return;
        }
        double dx = tx - x;
        double dy = ty - y;
        double dz = tz - z;
        // 16 is 4 blocks squared; teleports and respawns snap instead of sliding visibly.
        if (dx * dx + dy * dy + dz * dz > SNAP_DISTANCE_SQR) {
            x = tx;
            y = ty;
            z = tz;
            lastFollowTime = time;
            return;
        }
        // Elapsed time is clamped to 0..4.
        double dt = Double.isNaN(lastFollowTime) ? 0.0 : Mth.m_14008_(time - lastFollowTime, 0.0, 4.0);
        // Fraction covered is 1 - e^(-dt*rate); with rate 0.5 and dt 1 it moves about 39% of the
        // gap, regardless of frame rate.
        x += dx * (1.0 - Math.exp(-dt * horizontalRate));
        y += dy * (1.0 - Math.exp(-dt * verticalRate));
        z += dz * (1.0 - Math.exp(-dt * horizontalRate));
        lastFollowTime = time;
    }
}
