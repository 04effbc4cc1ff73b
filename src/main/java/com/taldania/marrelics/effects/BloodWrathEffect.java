package com.taldania.marrelics.effects;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Beneficial status effect. This class only defines its category and
 * colour; its bonuses are applied elsewhere.
 */
public class BloodWrathEffect extends MobEffect {
    /**
     * The category makes this a beneficial effect for effect-clearing and display; the colour is
     * packed 0xRRGGBB.
     */
    public BloodWrathEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xAA0000);
    }
}
