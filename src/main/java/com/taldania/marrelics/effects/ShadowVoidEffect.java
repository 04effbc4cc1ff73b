package com.taldania.marrelics.effects;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Harmful status effect. The effect itself just acts as the duration
 * container and visual indicator on the potion bar.
 */
public class ShadowVoidEffect extends MobEffect {
    /**
     * The category makes this a harmful effect for effect-clearing and display; the colour is
     * packed 0xRRGGBB.
     */
    public ShadowVoidEffect() {
        super(MobEffectCategory.HARMFUL, 0x1A0033);
    }
}
