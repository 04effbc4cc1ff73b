package com.taldania.marrelics.client.render;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Shared colour values for drawing a shadow.
 */
@OnlyIn(Dist.CLIENT)
public final class ShadowTint {

    /** The factor the body and gear's colour is multiplied by. */
    public static final float TINT = 0.34F;

    /** How much of the creature is drawn at all. */
    public static final float ALPHA = 0.72F;

    /** Block and sky light levels. */
    public static final int LIGHT_BLOCK = 1;
    /**
     * Used together with LIGHT_BLOCK, so both light levels stay low and equal.
     */
    public static final int LIGHT_SKY = 1;

    private ShadowTint() {}
}
