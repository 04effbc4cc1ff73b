package com.taldania.marrelics.client;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Damped spring for the liquid surface normal, pulled toward felt gravity and limited to MAX_TILT
 * from vertical.
 */
public final class IchorVesselSlosh {
    private static final Vec3 UP = new Vec3(0.0D, 1.0D, 0.0D);

    private static final double GRAVITY = 9.8D;
    private static final double FREQUENCY = 1.9D;
    /**
     * Angular frequency squared: (2π·1.9)² ≈ 142.5 per second squared.
     */
    private static final double STIFFNESS = square(Math.PI * 2.0D * FREQUENCY);
    private static final double DAMPING = 3.8201766667651884D;

    public static final double MAX_TILT = Math.toRadians(55.0D);

    /** Acceleration is derived from the model origin, not supplied as motion. */
    private static final double ACCELERATION_SECONDS = 0.05D;

    /**
     * Cap on the felt acceleration so a sudden teleport-sized change cannot whip the surface.
     */
    private static final double MAX_ACCELERATION = 40.0D;

    /** Below this felt acceleration the liquid is treated as weightless. */
    private static final double WEIGHTLESS = 1.5D;
    /**
     * Bound on each returned slope.
     */
    public static final double MAX_SLOPE = 1.4D;

    /**
     * Floor on the upward component used to divide slopes, so a near-sideways normal cannot blow
     * them up.
     */
    private static final double MIN_UP = 0.3D;

    /**
     * Substeps of 1/240 s, at most 24, so a frame up to 0.1 s is split finely and longer ones get
     * coarser steps.
     */
    private static final double STEP_SECONDS = 1.0D / 240.0D;
    private static final int MAX_STEPS = 24;

    private static final double STALE_SECONDS = 0.25D;

    /**
     * A move over one block between frames counts as a jump, which resets the surface.
     */
    private static final double JUMP_SQR = 1.0D;

    private boolean poured;
    private boolean moving;
    private Vec3 at = Vec3.f_82478_;
    private Vec3 velocity = Vec3.f_82478_;
    private Vec3 acceleration = Vec3.f_82478_;
    private double lastSeconds;

    private Vec3 normal = UP;
    private Vec3 spin = Vec3.f_82478_;
    private Vec3 kick;

    public void step(Vec3 heldAt, double seconds, boolean paused) {
        // First sample, a stale frame or a jump: start over with a level surface.
        if (!poured
                || !(seconds <= STALE_SECONDS)
                || heldAt.m_82557_(at) > JUMP_SQR) {
            poured = true;
            moving = false;
            at = heldAt;
            velocity = Vec3.f_82478_;
            acceleration = Vec3.f_82478_;
            normal = UP;
            spin = Vec3.f_82478_;
            kick = null;
            return;
        }

        // Paused or no time passed: follow the position without integrating.
        if (paused || seconds <= 0.0D) {
            at = heldAt;
            return;
        }

        // Velocity from this frame's movement; acceleration is the change
        // between the last two velocities, smoothed over time and capped.
        Vec3 frameVelocity = heldAt.m_82546_(at).m_82490_(1.0D / seconds);
        if (moving) {
            // Central difference: the velocity change over the mean of the two frame lengths.
            Vec3 sampled = frameVelocity.m_82546_(velocity).m_82490_(2.0D / (seconds + lastSeconds));
            // Exponential smoothing with a 0.05 s time constant; at 1/60 s about 72% of the old
            // value is kept.
            double blend = Math.exp(-seconds / ACCELERATION_SECONDS);
            acceleration = sampled.m_82549_(acceleration.m_82546_(sampled).m_82490_(blend));
            double length = acceleration.m_82553_();
            if (length > MAX_ACCELERATION) {
                acceleration = acceleration.m_82490_(MAX_ACCELERATION / length);
            }
        }
        moving = true;
        velocity = frameVelocity;
        lastSeconds = seconds;
        at = heldAt;

        // The surface normal is pulled toward the felt gravity; with too
        // little of it there is no target and the surface only swings freely.
        Vec3 force = acceleration.m_82520_(0.0D, GRAVITY, 0.0D);
        Vec3 target = force.m_82556_() < WEIGHTLESS * WEIGHTLESS
                ? null : force.m_82541_();
        if (kick != null) {
            // A pending jolt is added to the spin before integrating.
            spin = spin.m_82549_(kick);
            kick = null;
        }

        // Ceil of seconds over the step length; 1/60 s gives 4 substeps.
        int steps = Mth.m_14045_(Mth.m_14165_(seconds / STEP_SECONDS), 1, MAX_STEPS);
        double h = seconds / steps;
        for (int i = 0; i < steps; ++i) {
            Vec3 spring = target == null ? Vec3.f_82478_ : target.m_82546_(normal).m_82490_(STIFFNESS);
            Vec3 damping = spin.m_82490_(DAMPING);
            spin = spin.m_82549_(spring.m_82546_(damping).m_82490_(h));
            // Renormalised each substep so the normal stays unit length.
            normal = normal.m_82549_(spin.m_82490_(h)).m_82541_();
            // Spin is kept tangent to the surface so it only tilts the normal.
            spin = spin.m_82546_(normal.m_82490_(spin.m_82526_(normal)));
            hold();
        }
    }

    /** An impact writes angular velocity; the resulting normal remains bounded. */
    public void jolt(Vec3 worldHorizon, double velocity) {
        // Only the part of the impulse tangent to the surface turns it; an impulse along the
        // normal does nothing.
        Vec3 tangent = worldHorizon.m_82546_(normal.m_82490_(worldHorizon.m_82526_(normal)));
        if (tangent.m_82556_() < 1.0E-9D) return;
        Vec3 impulse = tangent.m_82541_().m_82490_(velocity);
        // Jolts within one frame add up and are applied at the next step.
        kick = kick == null ? impulse : kick.m_82549_(impulse);
    }

    /** Current surface normal in world space. */
    public Vec3 normal() {
        return normal;
    }

    public double tilt() {
        return Math.acos(Mth.m_14008_(normal.f_82480_, -1.0D, 1.0D));
    }

    /** How fast the surface is swinging. */
    public double unrest() {
        return spin.m_82553_();
    }

    /**
     * Surface slopes along the given sideways and back axes, relative to how
     * much the normal points against the down axis, clamped to the maximum.
     */
    public double[] slopes(Vec3 worldX, Vec3 worldDown, Vec3 worldIn) {
        // Slope is the tangent of tilt along each axis, dividing by the normal's share against
        // down.
        double support = Math.max(MIN_UP, -normal.m_82526_(worldDown));
        return new double[]{
                Mth.m_14008_(-normal.m_82526_(worldX) / support, -MAX_SLOPE, MAX_SLOPE),
                Mth.m_14008_(-normal.m_82526_(worldIn) / support, -MAX_SLOPE, MAX_SLOPE)
        };
    }

    private void hold() {
        double steepest = Math.cos(MAX_TILT);
        // Normals at or within MAX_TILT of straight up are left alone.
        if (normal.f_82480_ >= steepest) return;
        Vec3 horizon = new Vec3(normal.f_82479_, 0.0D, normal.f_82481_);
        double length = horizon.m_82553_();
        // A normal pointing straight down has no horizontal part, so +X is used as the tilt
        // direction.
        Vec3 toward = length < 1.0E-9D ? new Vec3(1.0D, 0.0D, 0.0D)
                : horizon.m_82490_(1.0D / length);
        normal = toward.m_82490_(Math.sin(MAX_TILT)).m_82520_(0.0D, steepest, 0.0D);

        Vec3 outward = toward.m_82490_(steepest).m_82520_(0.0D, -Math.sin(MAX_TILT), 0.0D);
        double outwardSpeed = spin.m_82526_(outward);
        // Only spin pushing further past the limit is removed; spin back toward level is kept.
        if (outwardSpeed > 0.0D) spin = spin.m_82546_(outward.m_82490_(outwardSpeed));
    }

    private static double square(double value) {
        return value * value;
    }
}
