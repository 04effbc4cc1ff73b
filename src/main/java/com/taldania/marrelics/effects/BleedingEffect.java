package com.taldania.marrelics.effects;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Harmful status effect. This class only defines its category and
 * colour; damage and visuals are handled elsewhere.
 */
public class BleedingEffect extends MobEffect {
    /**
     * The category makes this a harmful effect for effect-clearing and display; the colour is
     * packed 0xRRGGBB.
     */
    public BleedingEffect() {
        super(MobEffectCategory.HARMFUL, 0x8E0C14);
    }
}
