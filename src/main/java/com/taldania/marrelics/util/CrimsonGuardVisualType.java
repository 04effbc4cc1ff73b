/*
 * Byte codes for a visual style, plus a chooser that maps a target to one of them.
 */
package com.taldania.marrelics.util;

import com.taldania.marrelics.entity.IllusionEntity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class CrimsonGuardVisualType {
    public static final byte NONE = 0;
    public static final byte CHESTPLATE = 1;
    public static final byte SPIKE = 2;

    private CrimsonGuardVisualType() {}

    /**
     * Players and illusions get CHESTPLATE, and everything else, null included, gets SPIKE; NONE
     * is never returned here.
     */
    public static byte forTarget(LivingEntity target) {
        return target instanceof Player
                || target instanceof IllusionEntity ? CHESTPLATE : SPIKE;
    }
}
