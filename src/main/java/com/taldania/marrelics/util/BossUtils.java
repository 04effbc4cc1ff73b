/*
 * Classifies a living entity as a boss by its class or by entity-type tags.
 */
package com.taldania.marrelics.util;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraftforge.common.Tags;

public final class BossUtils {

    /**
     * Entity-type tag marrelics:duel_bosses, whose members are set by data rather than code.
     */
    public static final TagKey<EntityType<?>> DUEL_BOSSES =
            TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("marrelics", "duel_bosses"));

    private BossUtils() {}

    /**
     * Wither and Ender Dragon count by class alone; any other entity counts if its type has the
     * mod tag or the Forge boss tag. The argument must be non-null.
     */
    public static boolean isBoss(LivingEntity entity) {
        if (entity instanceof WitherBoss || entity instanceof EnderDragon) return true;
        return entity.m_6095_().m_204039_(DUEL_BOSSES)
                || entity.m_6095_().m_204039_(Tags.EntityTypes.BOSSES);
    }
}
