// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.world.capabilities.entitypatch;

import net.minecraft.world.entity.PathfinderMob;

import yesman.epicfight.api.animation.Animator;
import yesman.epicfight.api.animation.LivingMotions;

/**
 * Epic Fight's data of a humanoid mob, with the stock motion and animator setups. The stock living
 * animations carry no keyframes here, so the animator setups add nothing.
 */
public abstract class HumanoidMobPatch<T extends PathfinderMob> extends MobPatch<T> {
    private LivingMotions currentLivingMotion = LivingMotions.IDLE;

    public HumanoidMobPatch(Factions faction) {
        super(faction);
    }

    /** Idle or walking, from the mob's horizontal movement. */
    protected void commonMobUpdateMotion(boolean isLogicalClient) {
        T mob = getOriginal();
        double dx = mob.m_20185_() - mob.f_19854_;
        double dz = mob.m_20189_() - mob.f_19856_;
        currentLivingMotion = dx * dx + dz * dz > 1.0E-6 ? LivingMotions.WALK : LivingMotions.IDLE;
    }

    /** As {@link #commonMobUpdateMotion}, chasing while the mob has a target. */
    protected void commonAggressiveMobUpdateMotion(boolean isLogicalClient) {
        commonMobUpdateMotion(isLogicalClient);
        if (currentLivingMotion == LivingMotions.WALK && getOriginal().m_5448_() != null) {
            currentLivingMotion = LivingMotions.CHASE;
        }
    }

    protected void commonMobAnimatorInit(Animator animator) {
    }

    protected void commonAggresiveMobAnimatorInit(Animator animator) {
    }
}
