// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.goal.target;

import java.util.Comparator;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * Targets the nearest entity of a class within the follow distance that passes the filter (and
 * is in sight when mustSee). With a random interval n it only looks about once in n ticks.
 */
public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    private final Class<T> targetType;
    private final int randomInterval;
    private final boolean mustSee;
    @Nullable private final Predicate<LivingEntity> selector;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int randomInterval, boolean mustSee,
                                       boolean mustReach, @Nullable Predicate<LivingEntity> selector) {
        super(mob, mustSee, mustReach);
        this.targetType = targetType;
        this.mustSee = mustSee;
        this.randomInterval = randomInterval;
        this.selector = selector;
    }

    @Override
    public boolean m_8036_() {
        if (randomInterval > 0 && f_26135_.m_217043_().m_188503_(randomInterval) != 0) {
            return false;
        }
        double range = m_7623_();
        // mustReach is ignored; vanilla drops targets it cannot path to.
        f_26137_ = f_26135_.m_9236_().m_6443_(targetType, f_26135_.m_20191_().m_82377_(range, 4.0, range),
                        e -> e != f_26135_ && e.m_6084_() && !e.m_5833_()
                                && (selector == null || selector.test(e))
                                && f_26135_.m_20280_(e) <= range * range
                                && (!mustSee || f_26135_.m_142582_(e)))
                .stream()
                .min(Comparator.comparingDouble(f_26135_::m_20280_))
                .orElse(null);
        return f_26137_ != null;
    }

    @Override
    public void m_8056_() {
        f_26135_.m_6710_(f_26137_);
        super.m_8056_();
    }
}
