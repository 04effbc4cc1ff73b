package com.taldania.marrelics.entity;

import java.util.EnumSet;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/**
 * Walks the combatant back to its owner when it falls too far behind.
 *
 * <p>Yields to combat: the goal does not run while the mob has a target,
 * nor while an illusion is scattered. It only claims {@code Flag.MOVE}.
 * Following stops once the mob is within half the follow distance.
 */
public class FollowOwnerGoal extends Goal {

    private final OwnedCombatant combatant;
    private final PathfinderMob mob;
    private final double speedModifier;
    private final float followDistance;
    /**
     * Counts down only inside canUse, one step per check.
     */
    private int cooldown;

    public FollowOwnerGoal(OwnedCombatant combatant, double speedModifier, float followDistance) {
        this.combatant = combatant;
        // The cast requires every OwnedCombatant given to this goal to be a PathfinderMob.
        this.mob = (PathfinderMob) combatant;
        this.speedModifier = speedModifier;
        this.followDistance = followDistance;
        m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        // Wait out the cooldown set when the goal last stopped.
        if (cooldown > 0) {
            cooldown--;
            return false;
        }
        Player owner = combatant.getOwner();
        // A dead owner blocks starting, but continueToUse only checks for null.
        if (owner == null || !owner.m_6084_()) {
            return false;
        }
        // Fighting takes priority over following.
        if (mob.m_5448_() != null) {
            return false;
        }
        // A scattered illusion does not regroup with its owner.
        if (combatant instanceof IllusionEntity ill && ill.isScattered()) {
            return false;
        }
        // Start following once farther than the follow distance.
        double dist = mob.m_20280_(owner);
        // Squared distance against the squared radius avoids a square root.
        return dist > followDistance * followDistance;
    }

    @Override
    public boolean m_8045_() {
        Player owner = combatant.getOwner();
        if (owner == null) {
            return false;
        }
        // Stop following as soon as there is a target.
        if (mob.m_5448_() != null) {
            return false;
        }
        // Hysteresis: keep following until within half the follow distance.
        double dist = mob.m_20280_(owner);
        // Example: with a follow distance of 10 the mob starts past 10 blocks and stops inside 5.
        return dist > (followDistance * 0.5) * (followDistance * 0.5);
    }

    @Override
    public void m_8037_() {
        Player owner = combatant.getOwner();
        if (owner == null) {
            return;
        }
        // Re-path every tick, since the owner keeps moving.
        mob.m_21573_().m_26519_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_(), speedModifier);
    }

    @Override
    public void m_8041_() {
        // Stopping the path prevents the mob from walking on toward where the owner was.
        mob.m_21573_().m_26573_();
        // Short pause (see canUse) before following can start again.
        cooldown = 10;
    }
}
