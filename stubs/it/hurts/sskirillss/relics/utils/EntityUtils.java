// Stand-in for Relics (not served here): only the members this mod calls.
package it.hurts.sskirillss.relics.utils;

import it.hurts.sskirillss.relics.items.relics.base.IRelicItem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

public final class EntityUtils {
    private EntityUtils() {
    }

    /** The first stack of the item worn in the entity's curio slots, or the empty stack. */
    public static ItemStack findEquippedCurio(Entity entity, Item item) {
        if (!(entity instanceof LivingEntity living)) return ItemStack.f_41583_;
        return CuriosApi.getCuriosInventory(living).resolve()
                .flatMap(inventory -> inventory.findFirstCurio(item))
                .map(SlotResult::stack)
                .orElse(ItemStack.f_41583_);
    }

    /** Every relic worn in the entity's curio slots. */
    public static List<ItemStack> getEquippedRelics(LivingEntity entity) {
        List<ItemStack> relics = new ArrayList<>();
        CuriosApi.getCuriosInventory(entity).ifPresent(inventory -> {
            for (SlotResult result : inventory.findCurios(stack -> stack.m_41720_() instanceof IRelicItem)) {
                relics.add(result.stack());
            }
        });
        return relics;
    }

    /**
     * The nearest entity the filter accepts whose bounding box the entity's line of sight meets
     * within the distance (from its eyes along its look direction), or null.
     */
    public static EntityHitResult rayTraceEntity(Entity entity, Predicate<Entity> filter, double distance) {
        Vec3 start = entity.m_146892_();
        Vec3 end = start.m_82549_(entity.m_20154_().m_82490_(distance));
        AABB area = new AABB(start, end).m_82400_(1.0D);
        Entity nearest = null;
        double nearestT = Double.MAX_VALUE;
        for (Entity candidate : entity.m_9236_().m_6443_(Entity.class, area, e -> e != entity && filter.test(e))) {
            double t = enter(candidate.m_20191_(), start, end);
            if (t >= 0.0D && t < nearestT) {
                nearestT = t;
                nearest = candidate;
            }
        }
        if (nearest == null) return null;
        Vec3 hit = start.m_82549_(end.m_82546_(start).m_82490_(nearestT));
        return new EntityHitResult(nearest, hit);
    }

    /**
     * Where (0..1 along start to end) the segment enters the box; 0 when it starts inside; -1 when
     * it misses.
     */
    private static double enter(AABB box, Vec3 start, Vec3 end) {
        double[] from = {start.f_82479_, start.f_82480_, start.f_82481_};
        double[] delta = {end.f_82479_ - start.f_82479_, end.f_82480_ - start.f_82480_, end.f_82481_ - start.f_82481_};
        double[] min = {box.f_82288_, box.f_82289_, box.f_82290_};
        double[] max = {box.f_82291_, box.f_82292_, box.f_82293_};
        double tMin = 0.0D;
        double tMax = 1.0D;
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(delta[axis]) < 1.0E-12D) {
                if (from[axis] < min[axis] || from[axis] > max[axis]) return -1.0D;
            } else {
                double t1 = (min[axis] - from[axis]) / delta[axis];
                double t2 = (max[axis] - from[axis]) / delta[axis];
                tMin = Math.max(tMin, Math.min(t1, t2));
                tMax = Math.min(tMax, Math.max(t1, t2));
                if (tMin > tMax) return -1.0D;
            }
        }
        return tMin;
    }
}
