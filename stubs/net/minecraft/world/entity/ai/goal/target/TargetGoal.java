// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import javax.annotation.Nullable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/**
 * A goal that picks the mob's target. It keeps running while the target lives, stays within the
 * follow distance, is not on the mob's team, is no invulnerable player and (when mustSee) has
 * not been out of sight for 60 ticks; stopping clears the mob's target.
 */
public abstract class TargetGoal extends Goal {
    protected final Mob f_26135_; // mob
    private final boolean mustSee;
    @Nullable protected LivingEntity f_26137_; // targetMob
    private int unseenTicks;

    public TargetGoal(Mob mob, boolean mustSee, boolean mustReach) {
        this.f_26135_ = mob;
        this.mustSee = mustSee;
        m_7021_(EnumSet.of(Goal.Flag.TARGET));
    }

    @Override
    public boolean m_8045_() {
        LivingEntity target = f_26135_.m_5448_();
        if (target == null) target = f_26137_;
        if (target == null || !target.m_6084_()) return false;
        if (f_26135_.m_7307_(target)) return false;
        double range = m_7623_();
        if (f_26135_.m_20280_(target) > range * range) return false;
        if (target instanceof Player player && player.m_150110_().f_35934_) return false;
        if (mustSee) {
            if (f_26135_.m_142582_(target)) unseenTicks = 0;
            else if (++unseenTicks > 60) return false;
        }
        f_26135_.m_6710_(target);
        return true;
    }

    /** getFollowDistance: the mob's follow range attribute. */
    protected double m_7623_() {
        // Falls back to 16 without a follow range attribute; vanilla reads it unconditionally.
        return f_26135_.m_21051_(Attributes.f_22277_) != null ? f_26135_.m_21133_(Attributes.f_22277_) : 16.0;
    }

    @Override
    public void m_8056_() {
        unseenTicks = 0;
    }

    @Override
    public void m_8041_() {
        f_26135_.m_6710_(null);
        f_26137_ = null;
    }
}
