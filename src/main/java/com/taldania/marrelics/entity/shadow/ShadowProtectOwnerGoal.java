/*
 * Selects a fight target for a shadow so it acts for its owner. canUse tries candidates in a fixed
 * order and stores the winner in chosen. start hands chosen to the mob and arms a short cooldown,
 * canContinueToUse holds on while the target lives within 32 blocks, and stop drops the target
 * unless it is the quarry. Every candidate must pass isValidTarget, which excludes the shadow
 * itself, its owner, shadows and summons of the same owner, allies, and creative or spectator
 * players.
 */
package com.taldania.marrelics.entity.shadow;

import com.taldania.marrelics.entity.OwnedCombatant;
import com.taldania.marrelics.entity.ProtectOwnerGoal;
import com.taldania.marrelics.event.ShadowCopyEventHandler;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;

public class ShadowProtectOwnerGoal extends TargetGoal {

    /*
     * Picks a target for a shadow: its quarry, then the owner's last attacker, then the owner's
     * target, then the nearest threat to the owner.
     */
    private static final double SEARCH_RADIUS = 14.0;
    /**
     * Squared distance: 1024 = 32², the same 32 blocks that getFollowDistance returns.
     */
    private static final double GIVE_UP_DISTANCE_SQR = 1024.0;

    private LivingEntity chosen;
    /**
     * Counts down only inside canUse, so after start the goal refuses to start again for the next
     * four checks.
     */
    private int cooldown;

    public ShadowProtectOwnerGoal(Mob mob) {
        super(mob, true, false);
    }

    @Override
    public boolean m_8036_() {
        if (cooldown > 0) {
            cooldown--;
            return false;
        }
        Player owner = ShadowMarker.getOwner(f_26135_);
        if (owner == null || !owner.m_6084_()) {
            return false;
        }

        // The three named candidates must each lie within the give-up distance, and the first one
        // that passes wins, so a reachable quarry outranks the owner's last attacker and target.
        LivingEntity quarry = resolveByUUID(owner, ShadowMarker.getQuarryUUID(f_26135_));
        if (isReachableTarget(quarry, owner)) {
            chosen = quarry;
            return true;
        }
        LivingEntity lastAttacker = resolveLastAttacker(owner);
        if (isReachableTarget(lastAttacker, owner)) {
            chosen = lastAttacker;
            return true;
        }
        LivingEntity ownerTarget = resolveByUUID(owner, ShadowCopyEventHandler.getOwnerTarget(owner.m_20148_()));
        if (isReachableTarget(ownerTarget, owner)) {
            chosen = ownerTarget;
            return true;
        }

        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        // The fallback scan covers the shadow's box grown by 14 blocks, not the owner's, and keeps
        // only living entities. It picks the closest valid threat by squared distance, with no
        // give-up check.
        for (LivingEntity candidate : f_26135_.m_9236_().m_6443_(
                LivingEntity.class, f_26135_.m_20191_().m_82400_(SEARCH_RADIUS),
                LivingEntity::m_6084_)) {
            if (!isValidTarget(candidate, owner) || !isThreat(candidate, owner)) {
                continue;
            }
            double distance = f_26135_.m_20280_(candidate);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        if (best == null) {
            return false;
        }
        chosen = best;
        return true;
    }

    /** True for a live, valid target within the give-up distance. */
    private boolean isReachableTarget(@Nullable LivingEntity candidate, Player owner) {
        // The null check comes first so that the later calls never run on a missing candidate.
        return candidate != null
                && candidate.m_6084_()
                && f_26135_.m_20280_(candidate) < GIVE_UP_DISTANCE_SQR
                && isValidTarget(candidate, owner);
    }

    private LivingEntity resolveLastAttacker(Player owner) {
        return resolveByUUID(owner, ProtectOwnerGoal.ThreatTracker.getLastAttackerUUID(owner.m_20148_()));
    }

    @Nullable
    private LivingEntity resolveByUUID(Player owner, @Nullable UUID uuid) {
        if (uuid == null || !(owner.m_9236_() instanceof ServerLevel sl)) {
            return null;
        }
        Entity entity = sl.m_8791_(uuid);
        return entity instanceof LivingEntity le && le.m_6084_() ? le : null;
    }

    private boolean isValidTarget(LivingEntity candidate, Player owner) {
        if (candidate == f_26135_ || candidate == owner) {
            return false;
        }
        // Shadows fight the player's foes, not each other.
        if (ShadowMarker.sameOwner(candidate, f_26135_)) {
            return false;
        }
        // Nor the owner's own summons.
        if (candidate instanceof OwnedCombatant summon
                && owner.m_20148_().equals(summon.m_21805_())) {
            return false;
        }
        if (candidate.m_7307_(owner) || owner.m_7307_(candidate)) {
            return false;
        }
        // Non-players pass here; a player passes only when neither in creative nor spectator mode.
        return !(candidate instanceof Player other) || (!other.m_7500_() && !other.m_5833_());
    }

    private boolean isThreat(LivingEntity candidate, Player owner) {
        // Any monster counts. Other mobs count only when their current target is alive and is the
        // owner, an ally of the owner, or an entity marked as owned by the owner. Living entities
        // that are not mobs never count.
        if (candidate instanceof Monster) {
            return true;
        }
        if (candidate instanceof Mob other) {
            LivingEntity theirTarget = other.m_5448_();
            return theirTarget != null && theirTarget.m_6084_()
                    && (theirTarget == owner || theirTarget.m_7307_(owner)
                    || ShadowMarker.isOwnedBy(theirTarget, owner));
        }
        return false;
    }

    @Override
    public void m_8056_() {
        ShadowMarker.forceTarget(f_26135_, chosen);
        this.cooldown = 4;
        super.m_8056_();
    }

    @Override
    public void m_8041_() {
        // Clears the base goal's remembered target field before deciding about the mob's live
        // target.
        this.f_26137_ = null;
        LivingEntity current = f_26135_.m_5448_();
        if (current == null) {
            return;
        }
        // Keep the target only if it is the quarry.
        UUID quarry = ShadowMarker.getQuarryUUID(f_26135_);
        // A target that is not the quarry is dropped, and so is any target when no quarry is
        // stored.
        if (quarry == null || !quarry.equals(current.m_20148_())) {
            ShadowMarker.forceTarget(f_26135_, null);
        }
    }

    @Override
    public boolean m_8045_() {
        LivingEntity target = f_26135_.m_5448_();
        // Only liveness and distance are rechecked here, so once chosen a target stays while it is
        // alive within 32 blocks.
        return target != null && target.m_6084_()
                && f_26135_.m_20280_(target) < GIVE_UP_DISTANCE_SQR;
    }

    @Override
    protected double m_7623_() {
        return 32.0;
    }
}
