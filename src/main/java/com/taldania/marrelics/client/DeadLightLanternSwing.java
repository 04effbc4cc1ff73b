package com.taldania.marrelics.client;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Pendulum physics for a lantern hanging from a hook on a moving frame. The
 * lantern is integrated with Verlet substeps: a damped spring toward hanging
 * straight down plus gravity, hard angle clamps (with an ellipse for the
 * back-inward corner), and an optional push out of a thigh collision box
 * sampled along the rope. A separate torsional spring tracks the twist
 * caused by the frame turning about its down axis.
 * <p>
 * Stale frames or large hook jumps re-hang the lantern straight down.
 */
public final class DeadLightLanternSwing {
    private static final double GRAVITY = 9.8;
    private static final double STIFFNESS = 5.0;
    private static final double DAMPING = 2.6;
    /** Hard outward (forward) swing clamp. */
    public static final double MAX_OUT = Math.toRadians(70.0);
    /** Hard sideways swing clamp. */
    public static final double MAX_SIDE = Math.toRadians(35.0);
    /** Default rope-vs-hull limit: no kick once the rope swings this far out. */
    public static final double KICK_OUT = Math.toRadians(70.0);
    /** Fraction of the relative speed kept after hitting a swing limit. */
    private static final double LIMIT_KEEP = 0.35;
    /** Max speed, per second, the hull push may add to the lantern. */
    private static final double KICK_SPEED = 7.0;
    /** Intervals along the rope sampled against the hull box. */
    private static final int HULL_SAMPLES = 8;
    public static final double MAX_TWIST = Math.toRadians(20.0);
    private static final double TWIST_STIFFNESS = 40.0;
    private static final double TWIST_DAMPING = 5.0;
    private static final double TWIST_DRAG = 0.35;
    private static final double STEP_SECONDS = 1.0 / 120.0;
    private static final int MAX_STEPS = 16;
    /** Longer gaps re-hang the lantern instead of replaying them at full speed
     *  into whatever the spring does next. */
    private static final double STALE_SECONDS = 0.25;
    private static final double JUMP_SQR = 1.0;

    private final double backLimit;
    private final double inwardLimit;
    /** Rope-vs-hull limit; defaults to {@link #KICK_OUT}. */
    private final double kickLimit;

    /** One oriented collision box: origin, axes, and bounds in axis units. */
    public record Box(Vec3 origin, Vec3 x, Vec3 y, Vec3 z, double x0, double y0, double z0, double x1, double y1,
                      double z1) {
        /** All bounds pushed out by {@code pixels}. */
        public Box grow(double pixels) {
            return new Box(origin, x, y, z, x0 - pixels, y0 - pixels, z0 - pixels, x1 + pixels,
                    y1 + pixels, z1 + pixels);
        }

        /** Origin and axes interpolated toward {@code to} by {@code f}; bounds
         *  taken from {@code to}. */
        Box towards(Box to, double f) {
            return new Box(lerp(origin, to.origin, f), lerp(x, to.x, f), lerp(y, to.y, f),
                    lerp(z, to.z, f), to.x0, to.y0, to.z0, to.x1, to.y1, to.z1);
        }

        private static Vec3 lerp(Vec3 a, Vec3 b, double f) {
            return a.m_82549_(b.m_82546_(a).m_82490_(f));
        }
    }

    private Vec3 hook = Vec3.f_82478_;
    private Vec3 bob = Vec3.f_82478_;
    private Vec3 bobBefore = Vec3.f_82478_;
    private Vec3 left = new Vec3(1.0, 0.0, 0.0);
    private Vec3 down = new Vec3(0.0, -1.0, 0.0);
    private Vec3 back = new Vec3(0.0, 0.0, 1.0);
    /** Last frame's thigh box, interpolated toward the new one across the
     *  substeps of a frame. */
    private Box thigh;
    private float swingX;
    private float swingZ;
    private double twist;
    private double twistSpeed;
    /** Pending one-shot nudge, applied on the next step. */
    private Vec3 jolt;
    private double joltTwist;
    private boolean hung;
    private int kicks;

    public DeadLightLanternSwing(double backLimit, double inwardLimit) {
        this(backLimit, inwardLimit, KICK_OUT);
    }

    public DeadLightLanternSwing(double backLimit, double inwardLimit, double kickLimit) {
        this.backLimit = backLimit;
        this.inwardLimit = inwardLimit;
        this.kickLimit = kickLimit;
    }

    /**
     * Advances the pendulum by {@code seconds}.
     *
     * @param hook       current hook position
     * @param left       unit left axis of the frame
     * @param down       unit hanging direction - the spring rest state
     * @param back       unit backward axis of the frame
     * @param length     rope length
     * @param hullTop    along-rope distance where hull sampling starts
     * @param hullBottom along-rope distance where hull sampling ends
     * @param hullRadius clearance kept between the rope and the box
     * @param thigh      box the rope is pushed out of, or null for none
     * @param paused     freeze the swing and only carry it along with the hook
     */
    public void step(Vec3 hook, Vec3 left, Vec3 down, Vec3 back, double length, double hullTop,
                     double hullBottom, double hullRadius, Box thigh, double seconds,
                     boolean paused) {
        // Captured before the overwrite so the frame's turn about down can be measured below.
        Vec3 previousLeft = this.left;
        this.left = left;
        this.down = down;
        this.back = back;
        // On the first frame with a box, or right after one was null, the new box is used for both
        // ends, so no sweep is interpolated from a missing pose.
        Box thighFrom = this.thigh != null && thigh != null ? this.thigh : thigh;
        this.thigh = thigh;

        Vec3 rest = down.m_82490_(length);
        // The negated test also re-hangs on a NaN frame time. JUMP_SQR is a squared distance, so a
        // hook move of more than 1 unit in one frame counts as a jump.
        if (!hung || !(seconds <= STALE_SECONDS) || hook.m_82557_(this.hook) > JUMP_SQR) {
            hung = true;
            this.hook = hook;
            bob = hook.m_82549_(rest);
            bobBefore = bob;
            swingX = 0.0F;
            swingZ = 0.0F;
            twist = 0.0;
            twistSpeed = 0.0;
            jolt = null;
            return;
        }

        Vec3 transport = hook.m_82546_(this.hook);
        if (paused || seconds <= 0.0) {
            // Hold the arc, just carry it along so the lantern doesn't whip
            // behind once motion resumes.
            bob = bob.m_82549_(transport);
            bobBefore = bobBefore.m_82549_(transport);
            this.hook = hook;
            return;
        }

        // Substeps target 1/120 s and are clamped to 1..16. For example, 0.05 s gives ceil(6.0) =
        // 6 steps of 1/120 s, while 0.2 s gives ceil(24) capped to 16 steps of 0.0125 s each.
        int steps = Mth.m_14045_(Mth.m_14165_(seconds / STEP_SECONDS), 1, MAX_STEPS);
        double dt = seconds / steps;
        if (jolt != null) {
            // Apply the pending nudge once, as extra velocity and twist speed.
            bobBefore = bobBefore.m_82546_(jolt.m_82490_(dt));
            twistSpeed += joltTwist;
            jolt = null;
        }
        Vec3 previousHook = this.hook;
        Vec3 hookStep = transport.m_82490_(1.0 / steps);
        // Per-step decay keeps the damping roughly independent of how finely
        // the frame is chopped up.
        double decay = Math.max(0.0, 1.0 - DAMPING * dt);
        for (int i = 1; i <= steps; i++) {
            double f = (double) i / steps;
            Vec3 stepHook = previousHook.m_82549_(transport.m_82490_(f));
            Vec3 bobStep = bob.m_82546_(bobBefore);
            // Only the motion relative to the hook is damped. The hook's own per-substep motion is
            // carried in full, so a steadily moving frame doesn't drag the lantern behind it.
            Vec3 velocity = hookStep.m_82549_(bobStep.m_82546_(hookStep).m_82490_(decay));
            // stepHook minus hookStep is the previous substep's hook. The spring pulls toward that
            // hook plus the rest offset, and gravity is added on top.
            Vec3 accel = stepHook.m_82546_(hookStep).m_82549_(rest).m_82546_(bob)
                    .m_82490_(STIFFNESS).m_82520_(0.0, -GRAVITY, 0.0);
            bobBefore = bob;
            // Clamp against this substep's hook position.
            bob = limit(stepHook, hookStep,
                    bob.m_82549_(velocity).m_82549_(accel.m_82490_(dt * dt)), length);
            if (thigh != null) {
                // The box is interpolated from last frame's pose across the
                // substeps, so the rope sweeps around it gradually.
                Vec3 moved = kick(stepHook, bob, length, hullTop, hullBottom,
                        hullRadius, thighFrom.towards(thigh, f), dt);
                // This is an identity comparison. kick returns the very same bob instance when it
                // pushes nothing.
                if (moved != bob) {
                    kicks++;
                    // Re-clamp so the push never leaves the permitted swing.
                    bob = limit(stepHook, hookStep, moved, length);
                }
            }
        }
        this.hook = hook;

        Vec3 dir = bob.m_82546_(hook).m_82490_(1.0 / length);
        // Both angles use the same decomposition as limit and along, so an unclamped direction
        // maps back to itself.
        swingX = (float) Math.asin(Mth.m_14008_(dir.m_82526_(back), -1.0, 1.0));
        swingZ = (float) Math.atan2(-dir.m_82526_(this.left), dir.m_82526_(this.down));

        // The frame's turn about the down axis drags the twist the other way.
        double turn = turned(previousLeft, left, down);
        // Applied once per frame, not per substep. For example, a 0.1 rad frame turn shifts the
        // twist by -0.035 rad.
        twist -= turn * TWIST_DRAG;
        for (int i = 0; i < steps; i++) {
            // Semi-implicit Euler for the torsional pendulum; same substep
            // count as the swing above.
            twistSpeed += (-TWIST_STIFFNESS * twist - TWIST_DAMPING * twistSpeed) * dt;
            twist += twistSpeed * dt;
        }
        if (Math.abs(twist) > MAX_TWIST) {
            twist = Math.copySign(MAX_TWIST, twist);
            // Bounce off the rotation stop.
            twistSpeed *= -TWIST_DRAG;
        }
    }

    /** Queues a one-shot nudge for the next step: {@code out} against the back
     *  axis, {@code across} along the left axis, and {@code spin} added to the
     *  twist speed. */
    public void jolt(double out, double across, double spin) {
        // The jolt is built from this frame's axes. Positive out points against back, which is the
        // forward swing side.
        jolt = back.m_82490_(-out).m_82549_(left.m_82490_(across));
        joltTwist = spin;
    }

    /** Swing angle toward the back axis, radians. */
    public float swingX() {
        return swingX;
    }

    public float swingZ() {
        return swingZ;
    }

    /** Torsional twist, radians. */
    public double twist() {
        return twist;
    }

    /** Current position of the lantern. */
    public Vec3 lantern() {
        return bob;
    }

    /** Current hook position. */
    public Vec3 hook() {
        return hook;
    }

    /** This frame's axes. */
    public Vec3 left() {
        return left;
    }

    public Vec3 down() {
        return down;
    }

    public Vec3 back() {
        return back;
    }

    /** Hull pushes performed since creation. */
    public int kicks() {
        return kicks;
    }

    /** Clamps the swing direction to the angle limits and the back-inward
     *  ellipse; when clamped, keeps only part of the relative velocity. */
    private Vec3 limit(Vec3 hook, Vec3 hookStep, Vec3 bob, double length) {
        Vec3 rope = bob.m_82546_(hook);
        double len = rope.m_82553_();
        Vec3 dir = len < 1.0e-6 ? down : rope.m_82490_(1.0 / len);
        double ox = Math.asin(Mth.m_14008_(dir.m_82526_(back), -1.0, 1.0));
        double sz = Math.atan2(-dir.m_82526_(left), dir.m_82526_(down));
        double cx = Mth.m_14008_(ox, -MAX_OUT, backLimit);
        double cz = Mth.m_14008_(sz, -inwardLimit, MAX_SIDE);
        // Back-inward corner: scale toward the origin onto the ellipse spanned
        // by the two limits.
        if (cx > 0.0 && cz < 0.0 && backLimit > 0.0 && inwardLimit > 0.0) {
            // Normalised ellipse radius. For example, cx at 0.8 of backLimit and cz at 0.8 of
            // inwardLimit gives q = 1.28, so both are scaled by 1/sqrt(1.28) ≈ 0.884 to land on
            // the ellipse.
            double q = cx / backLimit * (cx / backLimit) + cz / inwardLimit * (cz / inwardLimit);
            if (q > 1.0) {
                double k = 1.0 / Math.sqrt(q);
                cx *= k;
                cz *= k;
            }
        }
        // Exact equality holds only when no clamp changed either angle. The lantern is then just
        // set back to the rope length along its own direction, with its velocity untouched.
        if (cx == ox && cz == sz) {
            return hook.m_82549_(dir.m_82490_(length));
        }
        Vec3 held = hook.m_82549_(along(cx, cz).m_82490_(length));
        Vec3 bobStep = bob.m_82546_(bobBefore);
        // bobBefore is rewritten so the next step's relative velocity is LIMIT_KEEP, or 35%, of
        // what it was, while the hook's own motion is kept.
        bobBefore = held.m_82546_(hookStep.m_82549_(bobStep.m_82546_(hookStep)
                .m_82490_(LIMIT_KEEP)));
        return held;
    }

    /**
     * Pushes the lantern out when the rope comes within {@code hullRadius} of
     * the box. The rope is sampled between {@code hullTop} and
     * {@code hullBottom}; the nearest sample decides the push direction, and
     * the push is scaled by the lever arm at that sample. Velocity into the
     * box is cancelled and the push adds at most {@link #KICK_SPEED} per
     * second to the Verlet velocity. Returns {@code bob} itself when nothing
     * is pushed.
     */
    private Vec3 kick(Vec3 hook, Vec3 bob, double length, double hullTop, double hullBottom,
                      double hullRadius, Box box, double dt) {
        Vec3 rope = bob.m_82546_(hook);
        double len = rope.m_82553_();
        if (len < 1.0e-6) {
            return bob;
        }
        Vec3 dir = rope.m_82490_(1.0 / len);
        // A rope already swung forward past kickLimit is left alone. Since back points the other
        // way, the forward angle is negative.
        if (Math.asin(Mth.m_14008_(dir.m_82526_(back), -1.0, 1.0)) <= -kickLimit) {
            return bob;
        }
        // Rows of f map a world offset to box units, so x, y and p below are coordinates in the
        // box's own axes.
        double[] f = inverse(box.x(), box.y(), box.z());
        if (f == null) {
            return bob;
        }
        double sx = box.x().m_82553_();
        double sy = box.y().m_82553_();
        double sz = box.z().m_82553_();
        double best = Double.MAX_VALUE;
        Vec3 outward = null;
        double pushDepth = hullTop;
        for (int i = 0; i <= HULL_SAMPLES; i++) {
            // Samples 9 points evenly from hullTop to hullBottom, both ends included.
            double depth = hullTop + (hullBottom - hullTop) * i / HULL_SAMPLES;
            Vec3 d = hook.m_82549_(dir.m_82490_(depth)).m_82546_(box.origin());
            double x = f[0] * d.f_82479_ + f[1] * d.f_82480_ + f[2] * d.f_82481_;
            double y = f[3] * d.f_82479_ + f[4] * d.f_82480_ + f[5] * d.f_82481_;
            double p = f[6] * d.f_82479_ + f[7] * d.f_82480_ + f[8] * d.f_82481_;
            double nx = Mth.m_14008_(x, box.x0(), box.x1());
            double ny = Mth.m_14008_(y, box.y0(), box.y1());
            double np = Mth.m_14008_(p, box.z0(), box.z1());
            double dist;
            Vec3 normal;
            if (nx == x && ny == y && np == p) {
                // Inside the volume: shallowest face wins.
                double[] gap = {(x - box.x0()) * sx, (box.x1() - x) * sx, (y - box.y0()) * sy,
                        (box.y1() - y) * sy, (p - box.z0()) * sz, (box.z1() - p) * sz};
                int meet = 0;
                for (int k = 1; k < gap.length; k++) {
                    if (gap[k] < gap[meet]) {
                        meet = k;
                    }
                }
                Vec3 axis = meet < 2 ? box.x() : meet < 4 ? box.y() : box.z();
                double s = meet < 2 ? sx : meet < 4 ? sy : sz;
                if (s < 1.0e-9) {
                    continue;
                }
                // Even indices are the lower faces (x0, y0, z0), so the outward normal points
                // against the axis there.
                normal = axis.m_82490_((meet % 2 == 0 ? -1.0 : 1.0) / s);
                // A negative distance marks penetration, so any inside sample beats every outside
                // one.
                dist = -gap[meet];
            } else {
                Vec3 delta = box.x().m_82490_(x - nx).m_82549_(box.y().m_82490_(y - ny))
                        .m_82549_(box.z().m_82490_(p - np));
                dist = delta.m_82553_();
                if (dist < 1.0e-9) {
                    continue;
                }
                normal = delta.m_82490_(1.0 / dist);
            }
            if (dist < best) {
                best = dist;
                outward = normal;
                pushDepth = depth;
            }
        }
        // No push while the nearest sample keeps at least hullRadius of clearance.
        if (outward == null || best >= hullRadius) {
            return bob;
        }
        // Shift the lantern outward along the hull normal, scaled for the
        // rope's lever arm at the offending point.
        Vec3 moved = bob.m_82549_(outward.m_82490_((hullRadius - best) * length
                / Math.max(pushDepth, 1.0e-4))).m_82546_(hook);
        if (moved.m_82556_() < 1.0e-12) {
            return bob;
        }
        Vec3 movedDir = moved.m_82541_();
        // Never push the rope further out than the kick limit.
        if (Math.asin(Mth.m_14008_(movedDir.m_82526_(back), -1.0, 1.0)) < -kickLimit) {
            // Rebuilt at exactly the kick limit while keeping the sideways angle.
            movedDir = along(-kickLimit, Math.atan2(-movedDir.m_82526_(left), movedDir.m_82526_(down)));
        }
        Vec3 next = hook.m_82549_(movedDir.m_82490_(length));
        // Keep the velocity but cancel its part into the box, then add the
        // push itself, capped to the kick speed.
        Vec3 bobStep = bob.m_82546_(bobBefore);
        double into = bobStep.m_82526_(outward);
        if (into < 0.0) {
            bobStep = bobStep.m_82546_(outward.m_82490_(into));
        }
        Vec3 walk = next.m_82546_(bob);
        double speed = walk.m_82553_();
        // The push speed cap is per substep. At dt = 1/120 s, the bob may move at most about 0.058
        // units from the push.
        double max = KICK_SPEED * dt;
        if (speed > max) {
            walk = walk.m_82490_(max / speed);
        }
        // The new velocity is the kept velocity plus the capped push. The position itself still
        // jumps to next in full.
        bobBefore = next.m_82546_(bobStep.m_82549_(walk));
        return next;
    }

    /** Inverse of the box basis as rows mapping world offsets to box units,
     *  or null for a degenerate basis. */
    private static double[] inverse(Vec3 x, Vec3 y, Vec3 z) {
        // Cramer's rule: the rows are (y×z)/det, (z×x)/det and (x×y)/det, where det = x·(y×z).
        Vec3 c0 = y.m_82537_(z);
        double det = x.m_82526_(c0);
        // The negated test also rejects a NaN determinant.
        if (!(Math.abs(det) > 1.0e-18)) {
            return null;
        }
        Vec3 c1 = z.m_82537_(x);
        Vec3 c2 = x.m_82537_(y);
        return new double[] {
                c0.f_82479_ / det, c0.f_82480_ / det, c0.f_82481_ / det,
                c1.f_82479_ / det, c1.f_82480_ / det, c1.f_82481_ / det,
                c2.f_82479_ / det, c2.f_82480_ / det, c2.f_82481_ / det
        };
    }

    private Vec3 along(double x, double z) {
        double cx = Math.cos(x);
        // This is the inverse of the angle extraction in limit. (0, 0) gives down, a positive x
        // tilts toward back, and a positive z tilts against left.
        return left.m_82490_(-Math.sin(z) * cx).m_82549_(down.m_82490_(Math.cos(z) * cx))
                .m_82549_(back.m_82490_(Math.sin(x)));
    }

    /** Signed angle from {@code from} to {@code to} about {@code axis}, after
     *  projecting both onto the plane normal to it; 0 if either projection is
     *  too short. */
    private static double turned(Vec3 from, Vec3 to, Vec3 axis) {
        Vec3 a = from.m_82546_(axis.m_82490_(from.m_82526_(axis)));
        Vec3 b = to.m_82546_(axis.m_82490_(to.m_82526_(axis)));
        if (a.m_82556_() < 1.0e-8 || b.m_82556_() < 1.0e-8) {
            return 0.0;
        }
        // The sign follows the right-hand rule about the axis. The result lies in (-π, π].
        return Math.atan2(a.m_82537_(b).m_82526_(axis), a.m_82526_(b));
    }
}
