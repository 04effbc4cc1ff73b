/*
 * Holds a one-shot flag, armed for 500 ms, that the first consume() call inside the window takes
 * and clears. Long.MIN_VALUE marks it disarmed, since any clock reading exceeds it.
 */
package com.taldania.marrelics.client;

import net.minecraft.Util;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class SilentHurtClientState {

    private static final long WINDOW_MS = 500L;

    private static long armedUntil = Long.MIN_VALUE;

    private SilentHurtClientState() {}

    public static void arm() {
        armedUntil = Util.m_137550_() + WINDOW_MS;
    }

    public static boolean consume() {
        // Past the deadline the flag stays unchanged and reads false.
        if (Util.m_137550_() > armedUntil) return false;
        armedUntil = Long.MIN_VALUE;
        return true;
    }

    public static void clear() {
        armedUntil = Long.MIN_VALUE;
    }
}
