// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.effect;

/**
 * The vanilla effects the mod names. LivingEntity gives them their effect: slowness slows,
 * regeneration heals, fire resistance stops fire damage, invisibility hides, wither hurts,
 * absorption adds absorption.
 */
public class MobEffects {
    /**
     * Carries no speed modifier here, unlike the game's slowness.
     */
    public static final MobEffect f_19597_ = new MobEffect(MobEffectCategory.HARMFUL, 0x5A6C81); // MOVEMENT_SLOWDOWN
    public static final MobEffect f_19605_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0xCD5CAB); // REGENERATION
    public static final MobEffect f_19607_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0xE49A3A); // FIRE_RESISTANCE
    public static final MobEffect f_19609_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0x7F8392); // INVISIBILITY
    public static final MobEffect f_19615_ = new MobEffect(MobEffectCategory.HARMFUL, 0x736156); // WITHER
    public static final MobEffect f_19617_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0x2552A5); // ABSORPTION
}
