/*
 * Declares resource keys for the mod's damage types and for two damage type tags, all in the
 * marrelics namespace. The keys only name entries. Each damage type, and each tag's member list,
 * has to exist in loaded data for lookups by these keys to find anything.
 */
package com.taldania.marrelics.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;

public class ModDamageTypeTags {
    /**
     * The id is deferred_wound, not deferred, so data files and lookups must use that path.
     */
    public static final ResourceKey<DamageType> DEFERRED = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("marrelics", "deferred_wound")
    );
    public static final ResourceKey<DamageType> PURE = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("marrelics", "pure")
    );
    /**
     * This is a tag, not a type. PURE is not in it unless the tag data lists it, so a check by key
     * and a check by this tag can give different answers.
     */
    public static final TagKey<DamageType> IS_PURE_DAMAGE = TagKey.m_203882_(
            Registries.f_268580_, new ResourceLocation("marrelics", "is_pure_damage")
    );

    public static final ResourceKey<DamageType> BLEED = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("marrelics", "bleed")
    );

    public static final ResourceKey<DamageType> PACK_BITE = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("marrelics", "pack_bite")
    );
    public static final ResourceKey<DamageType> SCORCH = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("marrelics", "scorch")
    );
    public static final ResourceKey<DamageType> SHADOW_STRIKE = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("marrelics", "shadow_strike")
    );

    public static final ResourceKey<DamageType> ARCANE = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("marrelics", "arcane")
    );

    public static final ResourceKey<DamageType> DOOM = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("marrelics", "doom")
    );

    // Tag for ability damage types.
    public static final TagKey<DamageType> IS_ABILITY_DAMAGE = TagKey.m_203882_(
            Registries.f_268580_, new ResourceLocation("marrelics", "is_ability_damage")
    );
}
