package com.taldania.marrelics.effects;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Beneficial status effect. The class itself is just the container;
 * behaviour lives in the handlers.
 */
public class MirrorVanishEffect extends MobEffect {
    /**
     * The category makes this a beneficial effect for effect-clearing and display; the colour is
     * packed 0xRRGGBB.
     */
    public MirrorVanishEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xFFF4C8);
    }
}
