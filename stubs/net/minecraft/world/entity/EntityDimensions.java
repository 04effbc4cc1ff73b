// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** An entity's width and height; the bounding box is centred on the feet position. */
public class EntityDimensions {
    final float width;
    final float height;
    final boolean fixed; // not changed by scale

    EntityDimensions(float width, float height, boolean fixed) {
        this.width = width;
        this.height = height;
        this.fixed = fixed;
    }

    /** scale: both sides times the factor, unless fixed. */
    public EntityDimensions m_20388_(float factor) {
        if (fixed || factor == 1.0F) return this;
        return new EntityDimensions(width * factor, height * factor, false);
    }

    /** makeBoundingBox at a feet position. */
    public AABB m_20393_(Vec3 pos) {
        return box(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    AABB box(double x, double y, double z) {
        float half = width / 2.0F;
        return new AABB(x - half, y, z - half, x + half, y + height, z + half);
    }

    @Override
    public String toString() {
        return "EntityDimensions w=" + width + ", h=" + height + ", fixed=" + fixed;
    }
}
