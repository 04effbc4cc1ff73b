/*
 * Reports whether an entity was conjured, meaning an IllusionEntity, a ShadowEntity or anything
 * ShadowMarker.isShadow accepts, with null always giving false.
 */
package com.taldania.marrelics.util;

import com.taldania.marrelics.entity.IllusionEntity;
import com.taldania.marrelics.entity.ShadowEntity;
import com.taldania.marrelics.entity.shadow.ShadowMarker;

import net.minecraft.world.entity.Entity;

public final class Conjurations {
    private Conjurations() {}

    public static boolean isConjured(Entity entity) {
        if (entity == null) return false;
        return entity instanceof IllusionEntity
                || entity instanceof ShadowEntity
                || ShadowMarker.isShadow(entity);
    }
}
