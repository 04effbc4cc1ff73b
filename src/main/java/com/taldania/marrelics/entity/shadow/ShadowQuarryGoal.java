package com.taldania.marrelics.entity.shadow;

import com.taldania.marrelics.entity.ShadowEntity;
import com.taldania.marrelics.registry.ModParticles;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.Vec3;

public class ShadowQuarryGoal extends Goal {

    private static final int PHASE_LIMIT = 20;

    /* Ticks without progress before a shadow blinks past an obstacle. */
    private static final int STUCK_LIMIT = 50;
    /**
     * Compared squared, so a blink happens only within 80 blocks of the quarry.
     */
    private static final double BLINK_RANGE = 80.0;

    private static final double RING_GAP = 0.6;

    /* Extra distance beyond the ring gap within which a shadow holds its station. */
    private static final double HOLD_MARGIN = 1.6;

    private static final double RING_SLACK = 0.45;
    private static final double RING_SPEED = 1.0;
    private static final int RING_REVIEW = 20;
    private static final double RING_GROUP_RANGE = 32.0;

    /* Height above the shadow at which an airborne quarry is chased by flight. */
    private static final double CLIMB_HEIGHT = 3.0;

    /* Flight speed: at least FLIGHT_SPEED, otherwise the quarry's speed times PURSUIT_MARGIN,
       capped at MAX_FLIGHT_SPEED. PROGRESS_SLACK is the tolerance of the no-progress check. */
    private static final double FLIGHT_SPEED = 0.55;
    private static final double PURSUIT_MARGIN = 1.35;
    private static final double MAX_FLIGHT_SPEED = 2.5;
    private static final double PROGRESS_SLACK = 0.05;

    private static final int ATTACK_INTERVAL = 20;

    /* In flight, blink once the quarry is farther than AIR_BLINK_GAP and has kept pulling away
       for AIR_BLINK_PATIENCE ticks. */
    private static final double AIR_BLINK_GAP = 28.0;
    private static final int AIR_BLINK_PATIENCE = 40;

    private static final int BLINK_INTERVAL = 60;
    private final Mob mob;
    private final double speed;
    private LivingEntity quarry;
    private int stuck;

    private double lastDistanceSqr = Double.MAX_VALUE;

    private Vec3 lastQuarryPos;

    private int attackCooldown;
    private double quarrySpeed;

    private int blinkCooldown;

    public ShadowQuarryGoal(Mob mob, double speed) {
        this.mob = mob;
        this.speed = speed;
        // Holding MOVE, LOOK and TARGET keeps lower-priority goals from steering the shadow while
        // it hunts.
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.TARGET));
        // Path freely through leaves, doors and water.
        mob.m_21441_(BlockPathTypes.LEAVES, 0.0F);
        mob.m_21441_(BlockPathTypes.DOOR_WOOD_CLOSED, 0.0F);
        mob.m_21441_(BlockPathTypes.DOOR_OPEN, 0.0F);
        mob.m_21441_(BlockPathTypes.WATER, 0.0F);
    }

    @Override
    public boolean m_8036_() {
        this.quarry = resolveQuarry();
        return this.quarry != null;
    }

    @Override
    public boolean m_8045_() {
        // Changing dimension ends the hunt, since ring positions and blinks assume a shared level.
        return this.quarry != null
                && this.quarry.m_6084_()
                && this.quarry.m_9236_() == this.mob.m_9236_();
    }

    @Override
    public void m_8056_() {
        this.mob.m_6710_(this.quarry);
        this.stuck = 0;
        this.lastDistanceSqr = Double.MAX_VALUE;
    }

    @Override
    public void m_8041_() {
        this.quarry = null;
        this.stuck = 0;
        this.mob.m_21573_().m_26573_();
        this.mob.m_20242_(false);
        // Leaves the shadow grounded and solid, so it is not left floating or inside walls.
        phase(ShadowEntity.Phase.SOLID);
    }

    @Override
    public boolean m_183429_() {
        // Ticks every game tick, because speed and progress are measured per tick.
        return true;
    }

    @Override
    public void m_8037_() {
        if (this.quarry == null) {
            return;
        }
        measureQuarrySpeed();
        // Runs before movement, so a newly assigned seat is used this tick.
        reviewRing();
        // Re-set the target every tick.
        this.mob.m_6710_(this.quarry);
        this.mob.m_21563_().m_24960_(this.quarry, 30.0F, 30.0F);
        if (this.attackCooldown > 0) {
            this.attackCooldown--;
        }
        if (this.blinkCooldown > 0) {
            this.blinkCooldown--;
        }

        double distanceSqr = this.mob.m_20280_(this.quarry);
        swingIfInReach(distanceSqr);

        // Airborne = not on the ground, not in water and not on a climbable block. Such a quarry
        // is chased by flight; if the shadow keeps losing ground it blinks to the ring.
        boolean airborne = !this.quarry.m_20096_() && !this.quarry.m_20069_()
                && !this.quarry.m_6147_();
        if (airborne && climbs()) {
            phase(ShadowEntity.Phase.FLIGHT);
            this.mob.m_21573_().m_26573_();
            rise();
            double distance = Math.sqrt(distanceSqr);
            // Compared as plain distances with 0.05 slack, so drifting by less still counts as
            // losing ground.
            boolean losingGround = distance > Math.sqrt(this.lastDistanceSqr) - PROGRESS_SLACK;
            if (losingGround) {
                this.stuck++;
            } else {
                this.stuck = 0;
            }
            this.lastDistanceSqr = distanceSqr;
            boolean outrun = losingGround && distance > AIR_BLINK_GAP && this.stuck >= AIR_BLINK_PATIENCE;
            // Blinks once the quarry has pulled away for 40 ticks beyond 28 blocks, or after 50
            // stalled ticks, and only within 80 blocks.
            if ((outrun || this.stuck >= STUCK_LIMIT) && distanceSqr < BLINK_RANGE * BLINK_RANGE) {
                stepThrough();
                this.stuck = 0;
            }
            return;
        }

        // Gravity returns when the quarry lands, so no-gravity never outlasts the flight branch.
        this.mob.m_20242_(false);

        // Example: with both widths 0.6, the ring gap is 1.2 and the hold radius is 2.8 blocks.
        if (distanceSqr <= clipTolerance() * clipTolerance()) {
            holdStation();
            this.stuck = 0;
            this.lastDistanceSqr = distanceSqr;
            return;
        }
        // Head for this shadow's station on the ring, not the quarry itself.
        boolean phasing = shadow() != null && shadow().phase() != ShadowEntity.Phase.SOLID;
        // A phasing shadow is steered straight by the move control, since the pathfinder cannot
        // plan through walls.
        if (phasing) {
            this.mob.m_21573_().m_26573_();
            Vec3 station = station();
            this.mob.m_21566_().m_6849_(station.f_82479_, this.quarry.m_20186_(), station.f_82481_, this.speed);
        } else {
            Vec3 station = station();
            // An unreachable path also counts toward being stuck, on top of the distance check
            // below.
            if (!this.mob.m_21573_().m_26519_(station.f_82479_, this.quarry.m_20186_(), station.f_82481_, this.speed)) {
                this.stuck++;
            }
        }

        if (distanceSqr > this.lastDistanceSqr - PROGRESS_SLACK) {
            this.stuck++;
        } else {
            this.stuck = 0;
        }
        this.lastDistanceSqr = distanceSqr;

        // A solid shadow first phases into walls after 20 stalled ticks; it blinks only once
        // phasing has also stalled for 50.
        if (!phasing && this.stuck >= PHASE_LIMIT) {
            phase(ShadowEntity.Phase.WALLS);
            this.stuck = 0;
        } else if (phasing && this.stuck >= STUCK_LIMIT && distanceSqr < BLINK_RANGE * BLINK_RANGE) {
            stepThrough();
            this.stuck = 0;
        }
    }

    /**
     * Whether to chase an airborne quarry by flight: the shadow is already flying, or the quarry
     * is more than CLIMB_HEIGHT above it.
     */
    private boolean climbs() {
        if (this.shadow() != null && this.shadow().phase() == ShadowEntity.Phase.FLIGHT) {
            // Staying in flight after the quarry drops below 3 blocks stops the shadow from
            // toggling every tick.
            return true;                                       // already flying - hysteresis
        }
        return this.quarry.m_20186_() - this.mob.m_20186_() > CLIMB_HEIGHT;
    }

    /** Attacks the quarry once the cooldown has run out and it is within melee reach. */
    private void swingIfInReach(double distanceSqr) {
        if (this.attackCooldown > 0) {
            return;
        }
        // Squared reach: with widths 0.6 and 0.6, it is 1.2² + 0.6 = 2.04, about 1.43 blocks.
        double reachSqr = this.mob.m_20205_() * 2.0F * this.mob.m_20205_() * 2.0F + this.quarry.m_20205_();
        if (distanceSqr > reachSqr) {
            return;
        }
        this.attackCooldown = ATTACK_INTERVAL;
        this.mob.m_6674_(InteractionHand.MAIN_HAND);
        this.mob.m_7327_(this.quarry);
    }

    /* Flies straight toward the station, at mid-body height of the quarry. */
    private void rise() {
        this.mob.m_6853_(false);
        this.mob.m_20242_(true);
        Vec3 toQuarry = station()
                .m_82520_(0, this.quarry.m_20206_() * 0.5, 0)
                .m_82546_(this.mob.m_20182_().m_82520_(0, this.mob.m_20206_() * 0.5, 0));
        double distance = toQuarry.m_82553_();
        if (distance < 1.0E-4) {
            return;
        }
        double pursuit = Math.max(FLIGHT_SPEED, this.quarrySpeed * PURSUIT_MARGIN);
        // Example: a quarry moving 1.0 per tick gives 1.35; one moving 2.0 gives 2.7, capped at
        // 2.5.
        this.mob.m_20256_(toQuarry.m_82490_(Math.min(pursuit, MAX_FLIGHT_SPEED) / distance));
        // Marks the velocity as changed so the new motion is sent to clients.
        this.mob.f_19812_ = true;
    }

    /** The quarry's displacement since last tick. */
    private void measureQuarrySpeed() {
        Vec3 now = this.quarry.m_20182_();
        // Zero on the first tick, because there is no previous position yet.
        this.quarrySpeed = this.lastQuarryPos == null ? 0.0 : now.m_82554_(this.lastQuarryPos);
        this.lastQuarryPos = now;
    }

    /* This shadow's seat on the ring around the quarry, at the quarry's height. */
    private Vec3 station() {
        double gap = ringGap();
        double angle = ShadowMarker.getRingAngle(this.mob);
        return this.quarry.m_20182_().m_82520_(Math.cos(angle) * gap, 0, Math.sin(angle) * gap);
    }

    /*
     * Ring radius: just inside melee reach, but no more than RING_GAP past body clearance and
     * never less than 0.15 past it.
     */
    private double ringGap() {
        double clearance = this.quarry.m_20205_() * 0.5 + this.mob.m_20205_() * 0.5;
        double reach = Math.sqrt(this.mob.m_20205_() * 2.0F * this.mob.m_20205_() * 2.0F
                + this.quarry.m_20205_());
        // Example: with widths 0.6, clearance is 0.6 and reach is about 1.43, so the gap is
        // max(0.75, min(1.2, 1.23)) = 1.2.
        return Math.max(clearance + 0.15, Math.min(clearance + RING_GAP, reach - 0.2));
    }

    private double clipTolerance() {
        return ringGap() + HOLD_MARGIN;
    }

    private void holdStation() {
        // Turns solid only in open space, so a shadow holding station inside a block stays phased.
        if (this.shadow() != null && this.shadow().inTheOpen()) {
            phase(ShadowEntity.Phase.SOLID);
        }
        this.mob.m_21573_().m_26573_();
        // Only move when more than RING_SLACK off the station.
        Vec3 station = station();
        double offX = station.f_82479_ - this.mob.m_20185_();
        double offZ = station.f_82481_ - this.mob.m_20189_();
        // 0.2025 is RING_SLACK squared (0.45²).
        if (offX * offX + offZ * offZ <= 0.2025) {
            return;
        }
        this.mob.m_21566_().m_6849_(station.f_82479_, this.quarry.m_20186_(), station.f_82481_, RING_SPEED);
    }

    /*
     * Every RING_REVIEW ticks, spreads the shadows sharing this quarry evenly around it while
     * keeping their order by bearing.
     */
    private void reviewRing() {
        // Uses the shadow's own tick count, so shadows in a pack review on different ticks.
        if (this.mob.f_19797_ % RING_REVIEW != 0) {
            return;
        }
        UUID quarryId = ShadowMarker.getQuarryUUID(this.mob);
        if (quarryId == null) {
            return;
        }
        List<Mob> pack = this.mob.m_9236_().m_6443_(Mob.class,
                this.quarry.m_20191_().m_82400_(RING_GROUP_RANGE),
                other -> other.m_6084_() && quarryId.equals(ShadowMarker.getQuarryUUID(other)));
        if (pack.size() < 2) {
            return;
        }
        Vec3 centre = this.quarry.m_20182_();
        // Sorting by current bearing keeps each shadow's place in order, so shadows do not cross
        // the ring to reach their seats.
        pack.sort(Comparator.comparingDouble(one -> bearing(centre, one)));
        int seat = pack.indexOf(this.mob);
        if (seat < 0) {
            return;
        }
        // Rotate the evenly spaced seats to best fit the current bearings.
        double slice = Math.PI * 2.0 / pack.size();
        double turnX = 0.0;
        double turnZ = 0.0;
        for (int i = 0; i < pack.size(); i++) {
            // Each bearing minus its even slot gives the rotation that slot needs; averaging these
            // as unit vectors avoids the wrap at ±π.
            double turn = bearing(centre, pack.get(i)) - slice * i;
            turnX += Math.cos(turn);
            turnZ += Math.sin(turn);
        }
        // Example: three shadows give a slice of 2π/3, and seat 1 sits one slice past the averaged
        // rotation.
        ShadowMarker.setRingAngle(this.mob, (float) (Math.atan2(turnZ, turnX) + slice * seat));
    }

    private static double bearing(Vec3 centre, Entity of) {
        return Math.atan2(of.m_20189_() - centre.f_82481_, of.m_20185_() - centre.f_82479_);
    }

    private ShadowEntity shadow() {
        // Only ShadowEntity has phases.
        return this.mob instanceof ShadowEntity s ? s : null;
    }

    private void phase(ShadowEntity.Phase target) {
        ShadowEntity shadow = shadow();
        if (shadow != null) {
            shadow.setPhase(target);
        }
    }

    private void stepThrough() {
        if (this.blinkCooldown > 0) {
            return;
        }
        Vec3 quarryPos = this.quarry.m_20182_();
        double gap = ringGap();
        double own = ShadowMarker.getRingAngle(this.mob);
        for (int attempt = 0; attempt < 8; attempt++) {
            // Try eight evenly spaced spots on the ring, starting at this shadow's seat.
            double angle = own + Math.PI * 2.0 * attempt / 8.0;
            Vec3 spot = quarryPos.m_82520_(Math.cos(angle) * gap, 0, Math.sin(angle) * gap);
            // A spot is used only when the shadow's box moved there is free of collisions.
            if (this.mob.m_9236_().m_45756_(this.mob, this.mob.m_20191_()
                    .m_82383_(spot.m_82546_(this.mob.m_20182_())))) {
                if (this.mob.m_9236_() instanceof ServerLevel level) {
                    trail(level, this.mob.m_20182_());
                    trail(level, spot);
                }
                // If none of the eight spots is free, nothing happens and the cooldown is not
                // started.
                this.mob.m_6021_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
                this.mob.m_21573_().m_26573_();
                // Restart progress tracking from the new position.
                this.lastDistanceSqr = Double.MAX_VALUE;
                // Blinks are at least 60 ticks apart.
                this.blinkCooldown = BLINK_INTERVAL;
                return;
            }
        }
    }

    private static void trail(ServerLevel level, Vec3 at) {
        level.m_8767_(ModParticles.SHADOW_WISP.get(), at.f_82479_, at.f_82480_ + 0.9, at.f_82481_,
                14, 0.25, 0.5, 0.25, 0.03);
    }

    private LivingEntity resolveQuarry() {
        return ShadowMarker.resolveQuarry(this.mob);
    }
}
