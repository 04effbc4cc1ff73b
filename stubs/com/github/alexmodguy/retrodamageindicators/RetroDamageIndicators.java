// Stand-in for Retro Damage Indicators (not served here): only the members this mod calls.
package com.github.alexmodguy.retrodamageindicators;

import net.minecraft.world.entity.Entity;

/**
 * Retro Damage Indicators' entry. The mod only names it as a mixin target (SpoolDamageIndicatorsMixin
 * injects at the head of spawnHurtParticles); mixins are not applied here.
 */
public class RetroDamageIndicators {
    /** Spawns the damage number particles for a health change of an entity (mixin target). */
    public static void spawnHurtParticles(Entity entity, float healthChange) {
    }
}
