package com.taldania.marrelics.entity.shadow;

import java.util.EnumSet;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/**
 * Keeps a shadow moving with its owner: once the owner is farther than the follow distance and the shadow
 * has no target, it paths toward the owner until it is within half that distance.
 */
public class ShadowFollowOwnerGoal extends Goal {

    private final PathfinderMob mob;
    private final double speedModifier;
    private final float followDistance;
    private int cooldown;

    public ShadowFollowOwnerGoal(PathfinderMob mob, double speedModifier, float followDistance) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.followDistance = followDistance;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    /** Whether this goal can be given to the mob. */
    public static boolean canAttachTo(Mob mob) {
        return mob instanceof PathfinderMob;
    }

    @Override
    public boolean m_8036_() {
        // After stopping, the goal waits 10 start checks before it may trigger again.
        if (this.cooldown > 0) {
            --this.cooldown;
            return false;
        }
        Player owner = ShadowMarker.getOwner(this.mob);
        if (owner == null || !owner.m_6084_()) return false;
        if (this.mob.m_5448_() != null) return false; // an active target wins over following the owner
        // Squared distance compared with the squared follow distance: 3.0 gives 9.0.
        return this.mob.m_20280_(owner) > this.followDistance * this.followDistance;
    }

    @Override
    public boolean m_8045_() {
        Player owner = ShadowMarker.getOwner(this.mob);
        // Unlike the start check, a dead owner does not end an active follow.
        if (owner == null) return false;
        if (this.mob.m_5448_() != null) return false;
        // Keep following until within half the follow distance, so the shadow doesn't jitter at the boundary.
        double closeEnough = this.followDistance * 0.5D;
        // With a follow distance of 3 the shadow keeps moving until it is within 1.5 blocks, 2.25
        // squared.
        return this.mob.m_20280_(owner) > closeEnough * closeEnough;
    }

    @Override
    public void m_8037_() {
        Player owner = ShadowMarker.getOwner(this.mob);
        if (owner == null) return;
        // Re-paths to the owner's current position each tick so a moving owner is tracked.
        this.mob.m_21573_().m_26519_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_(), this.speedModifier);
    }

    @Override
    public void m_8041_() {
        // Navigation is stopped so the shadow does not keep walking a stale path after the goal
        // ends.
        this.mob.m_21573_().m_26573_();
        this.cooldown = 10;
    }
}
