package com.taldania.marrelics.effects;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Harmful status effect. The effect itself is a duration-only marker;
 * its behaviour is handled elsewhere.
 */
public class ShadowlessEffect extends MobEffect {
    /**
     * The category makes this a harmful effect for effect-clearing and display; the colour is
     * packed 0xRRGGBB.
     */
    public ShadowlessEffect() {
        super(MobEffectCategory.HARMFUL, 0x0B0B12);
    }
}
