// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Builds the common damage sources from the level's DAMAGE_TYPE registry (Entity.m_269291_). */
public class DamageSources {
    private static final ResourceKey<DamageType> MOB_ATTACK = DamageTypes.key("mob_attack");

    private final RegistryAccess registries;

    // internal: Entity.m_269291_ makes one for its level's registries.
    public DamageSources(RegistryAccess registries) {
        this.registries = registries;
    }

    private DamageSource source(ResourceKey<DamageType> key, LivingEntity attacker) {
        return new DamageSource(registries.m_175515_(Registries.f_268580_).m_246971_(key), attacker);
    }

    /** playerAttack */
    public DamageSource m_269075_(Player player) {
        return source(DamageTypes.f_268464_, player);
    }

    /** mobAttack */
    public DamageSource m_269333_(LivingEntity mob) {
        return source(MOB_ATTACK, mob);
    }
}
