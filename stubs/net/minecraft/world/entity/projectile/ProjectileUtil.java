// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Path checks for projectiles. */
public class ProjectileUtil {
    /**
     * getHitResultOnMoveVector: what the projectile's path this tick (position to position plus
     * motion) hits first: the block where the path is stopped, else the nearest entity passing
     * the filter whose box (grown by 0.3) the path crosses before that.
     */
    public static HitResult m_278158_(Entity projectile, Predicate<Entity> filter) {
        Level level = projectile.m_9236_();
        Vec3 from = projectile.m_20182_();
        Vec3 to = from.m_82549_(projectile.m_20184_());
        HitResult blockHit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile));
        if (blockHit.m_6662_() != HitResult.Type.MISS) {
            to = blockHit.m_82450_();
        }
        EntityHitResult entityHit = entityOnPath(level, projectile, from, to, filter);
        return entityHit != null ? entityHit : blockHit;
    }

    @Nullable
    private static EntityHitResult entityOnPath(Level level, Entity projectile, Vec3 from, Vec3 to, Predicate<Entity> filter) {
        AABB sweep = projectile.m_20191_().m_82367_(projectile.m_20191_().m_82383_(to.m_82546_(from))).m_82400_(1.0);
        Entity best = null;
        Vec3 bestAt = null;
        double bestDist = Double.MAX_VALUE;
        for (Entity e : level.m_6443_(Entity.class, sweep, e -> e != projectile && filter.test(e))) {
            Vec3 at = clip(e.m_20191_().m_82400_(0.3), from, to);
            if (at == null) continue;
            double d = from.m_82557_(at);
            if (d < bestDist) {
                best = e;
                bestAt = at;
                bestDist = d;
            }
        }
        return best == null ? null : new EntityHitResult(best, bestAt);
    }

    /** Where the segment first enters the box (the start if it begins inside), or null. */
    @Nullable
    private static Vec3 clip(AABB box, Vec3 from, Vec3 to) {
        double[] min = {box.f_82288_, box.f_82289_, box.f_82290_};
        double[] max = {box.f_82291_, box.f_82292_, box.f_82293_};
        double[] p = {from.f_82479_, from.f_82480_, from.f_82481_};
        double[] d = {to.f_82479_ - p[0], to.f_82480_ - p[1], to.f_82481_ - p[2]};
        // A start inside the box counts as a hit at the start; Minecraft's AABB.clip tests only
        // entering faces, so it misses such boxes.
        double tMin = 0.0, tMax = 1.0;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1.0E-9) {
                if (p[i] < min[i] || p[i] > max[i]) return null;
            } else {
                double t1 = (min[i] - p[i]) / d[i];
                double t2 = (max[i] - p[i]) / d[i];
                tMin = Math.max(tMin, Math.min(t1, t2));
                tMax = Math.min(tMax, Math.max(t1, t2));
                if (tMin > tMax) return null;
            }
        }
        return new Vec3(p[0] + d[0] * tMin, p[1] + d[1] * tMin, p[2] + d[2] * tMin);
    }
}
