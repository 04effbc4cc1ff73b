package com.taldania.marrelics.client;

import net.minecraft.util.Mth;

/**
 * Procedural pendulum for the Prism of Retribution: a damped spring hung from
 * the model ring, advanced with sub-stepped Verlet integration.
 *
 * <p>Positions are kept in world space. The caller supplies the ring position
 * and the body's current axes each step, and the swing reports the result as
 * two swing angles plus a twist. The swing is clamped to a cone so the prism
 * stays clear of the body.
 */
public final class PrismOfRetributionSwing {
    private static final double GRAVITY = 9.8D;
    private static final double STIFFNESS = 14.0D;
    private static final double DAMPING = 3.2D;
    /** Swing limits outward and to the sides; the rearward limit is per instance. */
    public static final double MAX_OUT = Math.toRadians(35.0D);
    public static final double MAX_SIDE = Math.toRadians(30.0D);
    /** Share of velocity kept when the swing pins at a limit; also the twist bounce-back. */
    private static final double LIMIT_KEEP = 0.35D;
    public static final double MAX_TWIST = Math.toRadians(40.0D);
    private static final double TWIST_STIFFNESS = 45.0D;
    private static final double TWIST_DAMPING = 5.5D;
    private static final double TWIST_DRAG = 0.5D;

    /** Sub-step size: 1/120 s. */
    private static final double STEP_SECONDS = 1.0D / 120.0D;
    /**
     * Capping the sub-steps at 16 with 1/120 s steps means gaps over about 0.133 s use larger dt.
     * Stale gaps over 0.25 s re-hang instead.
     */
    private static final int MAX_STEPS = 16;
    /** A gap longer than this (seconds) re-hangs the prism at rest. */
    private static final double STALE_SECONDS = 0.25D;
    /** Squared ring jump that re-hangs the prism at rest. */
    private static final double JUMP_SQR = 1.0D;

    /** Rearward swing limit (radians). */
    private final double backLimit;

    private boolean hung;
    private net.minecraft.world.phys.Vec3 ring = net.minecraft.world.phys.Vec3.f_82478_;
    private net.minecraft.world.phys.Vec3 bob = net.minecraft.world.phys.Vec3.f_82478_;
    private net.minecraft.world.phys.Vec3 bobBefore = net.minecraft.world.phys.Vec3.f_82478_;
    private net.minecraft.world.phys.Vec3 left = new net.minecraft.world.phys.Vec3(1.0D, 0.0D, 0.0D);
    private net.minecraft.world.phys.Vec3 down = new net.minecraft.world.phys.Vec3(0.0D, -1.0D, 0.0D);
    private net.minecraft.world.phys.Vec3 back = new net.minecraft.world.phys.Vec3(0.0D, 0.0D, 1.0D);
    private float swingX;
    private float swingZ;
    private double twist;
    private double twistSpeed;

    /** Impulse queued by a triggered jolt, applied on the next step. */
    private net.minecraft.world.phys.Vec3 jolt;
    private double joltTwist;

    public PrismOfRetributionSwing(final double backLimit) {
        this.backLimit = backLimit;
    }

    /**
     * Advance the simulation by {@code seconds} given the ring position and the
     * body's axes. Hangs at rest on the first call, after a gap longer than
     * {@link #STALE_SECONDS}, or when the ring jumps further than
     * {@link #JUMP_SQR} allows.
     *
     * @param ringPos   world position of the ring
     * @param modelLeft the body's left axis
     * @param modelDown the body's down axis
     * @param modelBack the body's back axis
     * @param length    current prism length
     * @param seconds   time since the last step
     * @param paused    game paused: only carry the prism along with the ring
     */
    public void step(final net.minecraft.world.phys.Vec3 ringPos, final net.minecraft.world.phys.Vec3 modelLeft,
                     final net.minecraft.world.phys.Vec3 modelDown, final net.minecraft.world.phys.Vec3 modelBack,
                     final double length, final double seconds, final boolean paused) {
        final net.minecraft.world.phys.Vec3 leftPrev = left;
        left = modelLeft;
        down = modelDown;
        back = modelBack;
        // The rest offset of the prism below the ring along the current down axis.
        final net.minecraft.world.phys.Vec3 hang = down.m_82490_(length);

        // A first step, a long gap, or a ring jump of more than 1 block resets to rest. A teleport
        // or respawn would otherwise fling the prism.
        if (!hung || seconds > STALE_SECONDS || ringPos.m_82557_(ring) > JUMP_SQR) {
            hung = true;
            ring = ringPos;
            bob = ringPos.m_82549_(hang);
            bobBefore = bob;
            swingX = 0.0F;
            swingZ = 0.0F;
            twist = 0.0D;
            twistSpeed = 0.0D;
            jolt = null;
            return;
        }
        // When paused, bob and bobBefore are both shifted by the ring's move, so the implicit
        // Verlet velocity is kept and motion resumes smoothly.
        if (paused || seconds <= 0.0D) {
            // Paused or no time passed: carry the prism along with the ring without simulating.
            final net.minecraft.world.phys.Vec3 pause = ringPos.m_82546_(ring);
            bob = bob.m_82549_(pause);
            bobBefore = bobBefore.m_82549_(pause);
            ring = ringPos;
            return;
        }

        final net.minecraft.world.phys.Vec3 ringStep = ringPos.m_82546_(ring);
        // For example, 0.05 s needs ceil(6) = 6 sub-steps, giving dt ≈ 0.00833 s. The result is at
        // least 1 step.
        final int steps = Mth.m_14045_(Mth.m_14165_(seconds / STEP_SECONDS), 1, MAX_STEPS);
        final double dt = seconds / steps;
        // Clamped at 0 so a large dt cannot reverse the velocity. This can only be reached near
        // the maximum of 16 sub-steps.
        final double velDecay = Math.max(0.0D, 1.0D - DAMPING * dt);

        if (jolt != null) {
            // Apply the queued jolt as a velocity kick.
            bobBefore = bobBefore.m_82546_(jolt.m_82490_(dt));
            twistSpeed += joltTwist;
            jolt = null;
        }

        final net.minecraft.world.phys.Vec3 ringBefore = ring;
        final net.minecraft.world.phys.Vec3 ringDelta = ringStep.m_82490_(1.0D / steps);
        for (int i = 1; i <= steps; i++) {
            // Interpolated ring, so a stepped ring does not slam the spring.
            final net.minecraft.world.phys.Vec3 ringAt = ringBefore.m_82549_(ringStep.m_82490_((double) i / steps));
            final net.minecraft.world.phys.Vec3 velocity = bob.m_82546_(bobBefore);
            // Keep the ring's per-step motion and damp only the prism's own motion on
            // top of it; the spring pulls toward the rest point, plus gravity.
            final net.minecraft.world.phys.Vec3 accel = ringAt.m_82546_(ringDelta)
                    .m_82549_(hang).m_82546_(bob).m_82490_(STIFFNESS)
                    .m_82520_(0.0D, -GRAVITY, 0.0D);
            bobBefore = bob;
            // The ring's own motion is carried undamped and only the relative velocity decays, so
            // walking does not drag the prism behind the ring.
            bob = hold(ringAt, ringDelta, bob.m_82549_(ringDelta.m_82549_(velocity.m_82546_(ringDelta).m_82490_(velDecay)))
                    .m_82549_(accel.m_82490_(dt * dt)), length);
        }

        ring = ringPos;
        // Swing angles measured off the body's axes.
        final net.minecraft.world.phys.Vec3 b = bob.m_82546_(ringPos).m_82490_(1.0D / length);
        swingX = (float) Math.asin(Mth.m_14008_(b.m_82526_(modelBack), -1.0D, 1.0D));
        swingZ = (float) Math.atan2(-b.m_82526_(modelLeft), b.m_82526_(modelDown));

        // Body turning drags the twist, which then springs back toward zero.
        twist -= turned(leftPrev, modelLeft, modelDown) * TWIST_DRAG;
        for (int i = 0; i < steps; i++) {
            twistSpeed += (-TWIST_STIFFNESS * twist - TWIST_DAMPING * twistSpeed) * dt;
            twist += twistSpeed * dt;
        }
        if (Math.abs(twist) > MAX_TWIST) {
            twist = Math.copySign(MAX_TWIST, twist);
            // On hitting the twist limit, the speed is reversed and scaled by 0.35, which gives a
            // soft bounce.
            twistSpeed *= -LIMIT_KEEP;
        }
    }

    /**
     * Queue a jolt for the next step: {@code out} against the back axis,
     * {@code across} along the left axis, and {@code spin} added to the twist
     * speed.
     */
    public void jolt(final double out, final double across, final double spin) {
        // The jolt uses the axes from the last step. Before any step these are the default world
        // axes.
        jolt = back.m_82490_(-out).m_82549_(left.m_82490_(across));
        joltTwist = spin;
    }

    /** Swing angle toward the back axis (radians). */
    public float swingX() {
        return swingX;
    }

    /** Sideways swing angle (radians). */
    public float swingZ() {
        return swingZ;
    }

    /** Twist angle (radians). */
    public double twist() {
        return twist;
    }

    /** Current crystal position. */
    public net.minecraft.world.phys.Vec3 crystal() {
        return bob;
    }

    /** Ring position as of the last step. */
    public net.minecraft.world.phys.Vec3 ring() {
        return ring;
    }

    public net.minecraft.world.phys.Vec3 left() {
        return left;
    }

    public net.minecraft.world.phys.Vec3 down() {
        return down;
    }

    public net.minecraft.world.phys.Vec3 back() {
        return back;
    }

    /**
     * Put {@code candidate} at rod length from {@code ring} and clamp it to the
     * swing cone, per axis off the body's axes. When clamped, only
     * {@link #LIMIT_KEEP} of the motion relative to the ring is kept.
     */
    private net.minecraft.world.phys.Vec3 hold(final net.minecraft.world.phys.Vec3 ring,
                                    final net.minecraft.world.phys.Vec3 ringStep,
                                    final net.minecraft.world.phys.Vec3 candidate, final double length) {
        final net.minecraft.world.phys.Vec3 offset = candidate.m_82546_(ring);
        final double reach = offset.m_82553_();
        // A zero offset has no direction, so the down axis is used, which puts the bob straight
        // below.
        final net.minecraft.world.phys.Vec3 way = reach < 1.0E-6D ? down : offset.m_82490_(1.0D / reach);
        final double x = Math.asin(Mth.m_14008_(way.m_82526_(back), -1.0D, 1.0D));
        final double z = Math.atan2(-way.m_82526_(left), way.m_82526_(down));
        final double cx = Mth.m_14008_(x, -MAX_OUT, backLimit);
        final double cz = Mth.m_14008_(z, -MAX_SIDE, MAX_SIDE);
        // Inside the cone the point is only projected back to rod length and the velocity is left
        // alone.
        if (cx == x && cz == z) {
            return ring.m_82549_(way.m_82490_(length));
        }
        final net.minecraft.world.phys.Vec3 held = ring.m_82549_(along(cx, cz).m_82490_(length));
        // Pinned: keep only part of the motion relative to the ring.
        final net.minecraft.world.phys.Vec3 velocity = candidate.m_82546_(bobBefore);
        // This overwrites the Verlet history so that the next sub-step sees ringStep plus 35% of
        // the relative velocity.
        bobBefore = held.m_82546_(ringStep.m_82549_(velocity.m_82546_(ringStep).m_82490_(LIMIT_KEEP)));
        return held;
    }

    /** Unit direction at a cone angle, built from the live body axes. */
    private net.minecraft.world.phys.Vec3 along(final double x, final double z) {
        final double cx = Math.cos(x);
        return left.m_82490_(-Math.sin(z) * cx)
                .m_82549_(down.m_82490_(Math.cos(z) * cx))
                .m_82549_(back.m_82490_(Math.sin(x)));
    }

    /** Signed twist (right-hand rule about {@code axis}) from {@code from} to {@code to}. */
    private static double turned(final net.minecraft.world.phys.Vec3 from, final net.minecraft.world.phys.Vec3 to,
                         final net.minecraft.world.phys.Vec3 axis) {
        final net.minecraft.world.phys.Vec3 a = from.m_82546_(axis.m_82490_(from.m_82526_(axis)));
        final net.minecraft.world.phys.Vec3 b = to.m_82546_(axis.m_82490_(to.m_82526_(axis)));
        // When either axis is almost parallel to the twist axis, its projection has no usable
        // direction, so the turn is taken as zero.
        if (a.m_82556_() < 1.0E-8D || b.m_82556_() < 1.0E-8D) {
            return 0.0D;
        }
        return Math.atan2(a.m_82537_(b).m_82526_(axis), a.m_82526_(b));
    }
}
