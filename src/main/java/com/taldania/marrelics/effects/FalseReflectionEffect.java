package com.taldania.marrelics.effects;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Beneficial status effect. The effect class is just the container —
 * no per-tick logic of its own.
 */
public class FalseReflectionEffect extends MobEffect {
    /**
     * The category makes this a beneficial effect for effect-clearing and display; the colour is
     * packed 0xRRGGBB.
     */
    public FalseReflectionEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xE8C84A);
    }
}
