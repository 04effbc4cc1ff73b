// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

/** The vanilla damage type tags the mod checks. */
public interface DamageTypeTags {
    TagKey<DamageType> f_268490_ = create("bypasses_armor");
    TagKey<DamageType> f_268738_ = create("bypasses_invulnerability");
    TagKey<DamageType> f_273918_ = create("bypasses_cooldown");
    TagKey<DamageType> f_268745_ = create("is_fire");
    TagKey<DamageType> f_268524_ = create("is_projectile");
    TagKey<DamageType> f_268731_ = create("witch_resistant_to");
    TagKey<DamageType> f_268415_ = create("is_explosion");
    TagKey<DamageType> f_268419_ = create("is_freezing");
    TagKey<DamageType> f_268718_ = create("no_anger");

    private static TagKey<DamageType> create(String name) {
        return TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("minecraft", name));
    }
}
