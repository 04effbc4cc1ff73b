package com.taldania.marrelics.effects;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Harmful status effect. This class only defines its category and
 * colour; its behaviour is handled elsewhere.
 */
public class PrimordialColdEffect extends MobEffect {
    /**
     * The category makes this a harmful effect for effect-clearing and display; the colour is
     * packed 0xRRGGBB.
     */
    public PrimordialColdEffect() {
        super(MobEffectCategory.HARMFUL, 0x9BDFF7);
    }
}
