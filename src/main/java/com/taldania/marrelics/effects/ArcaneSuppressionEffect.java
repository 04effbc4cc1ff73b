package com.taldania.marrelics.effects;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Harmful status effect. This class only defines its category and
 * colour; any per-tick behaviour is handled elsewhere.
 */
public class ArcaneSuppressionEffect extends MobEffect {
    /**
     * The category makes this a harmful effect for effect-clearing and display; the colour is
     * packed 0xRRGGBB.
     */
    public ArcaneSuppressionEffect() {
        super(MobEffectCategory.HARMFUL, 0x4444AA);
    }
}
