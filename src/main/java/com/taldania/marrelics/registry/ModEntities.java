/*
 * Declares the mod's six entity types in one deferred register. Each is built lazily by a supplier
 * that configures an EntityType builder with a factory constructor and a mob category.
 * IllusionEntity and ShadowEntity use CREATURE, and the other four use MISC. In every entry, the
 * final builder call receives the same string as the registry name.
 */
package com.taldania.marrelics.registry;

import com.taldania.marrelics.duel.DuelArenaBarrierEntity;
import com.taldania.marrelics.entity.ArcaneOrbEntity;
import com.taldania.marrelics.entity.IllusionEntity;
import com.taldania.marrelics.entity.SethBladeStuckEntity;
import com.taldania.marrelics.entity.ShadowEntity;
import com.taldania.marrelics.entity.SunpiercerStuckEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModEntities {
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "marrelics");

    /**
     * ILLUSION and SHADOW pass the same 0.6 first float and the same 10 and 3 arguments. They
     * differ only in the second float, 1.8 against 1.95.
     */
    public static final RegistryObject<EntityType<IllusionEntity>> ILLUSION =
            ENTITIES.register("illusion", () -> EntityType.Builder.m_20704_(IllusionEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.6F, 1.8F)
                    .m_20702_(10)
                    .m_20717_(3)
                    .m_20712_("illusion"));

    /**
     * The explicit type argument fixes the builder's generic type for the chained calls, so the
     * supplier's result matches EntityType<SunpiercerStuckEntity>.
     */
    public static final RegistryObject<EntityType<SunpiercerStuckEntity>> SUNPIERCER_STUCK =
            ENTITIES.register("sunpiercer_stuck", () -> EntityType.Builder.<SunpiercerStuckEntity>m_20704_(SunpiercerStuckEntity::new, MobCategory.MISC)
                    .m_20699_(0.8F, 1.5F)
                    .m_20702_(10)
                    .m_20717_(3)
                    .m_20712_("sunpiercer_stuck"));

    /**
     * Of all six entries, this one passes the largest values to m_20702_ and m_20717_, 12 and 20.
     */
    public static final RegistryObject<EntityType<SethBladeStuckEntity>> SETH_BLADE_STUCK =
            ENTITIES.register("seth_blade_stuck", () -> EntityType.Builder.<SethBladeStuckEntity>m_20704_(SethBladeStuckEntity::new, MobCategory.MISC)
                    .m_20699_(0.7F, 1.4F)
                    .m_20702_(12)
                    .m_20717_(20)
                    .m_20719_()
                    .m_20712_("seth_blade_stuck"));

    /**
     * This entry chains m_20719_, m_20716_ and m_20698_. It is the only one that calls m_20698_,
     * so copying another entry's chain would drop that call.
     */
    public static final RegistryObject<EntityType<DuelArenaBarrierEntity>> DUEL_BARRIER =
            ENTITIES.register("duel_barrier", () -> EntityType.Builder.<DuelArenaBarrierEntity>m_20704_(DuelArenaBarrierEntity::new, MobCategory.MISC)
                    .m_20699_(0.1F, 0.1F)
                    .m_20702_(10)
                    .m_20717_(5)
                    .m_20719_()
                    .m_20716_()
                    .m_20698_()
                    .m_20712_("duel_barrier"));

    /**
     * Shares m_20719_ and m_20716_ with DUEL_BARRIER but leaves out m_20698_. It also passes the
     * smallest values here, 6 and 1.
     */
    public static final RegistryObject<EntityType<ArcaneOrbEntity>> ARCANE_ORB =
            ENTITIES.register("arcane_orb", () -> EntityType.Builder.m_20704_(ArcaneOrbEntity::new, MobCategory.MISC)
                    .m_20699_(0.85F, 0.85F)
                    .m_20702_(6)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20716_()
                    .m_20712_("arcane_orb"));

    public static final RegistryObject<EntityType<ShadowEntity>> SHADOW =
            ENTITIES.register("shadow", () -> EntityType.Builder.m_20704_(ShadowEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.6F, 1.95F)
                    .m_20702_(10)
                    .m_20717_(3)
                    .m_20712_("shadow"));
}
