package com.taldania.marrelics.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;

/**
 * Client-only ichor HUD state. Holds the previous/target values so the HUD interpolates
 * smoothly between updates.
 */
public final class IchorClientState {
    private static final float EASE_TICKS = 6.0F;
    /** Ticks a spent-bar spark flash lasts. */
    public static final int SPARK_TICKS = 10;

    private static float from;
    private static float to;
    private static float capacity;
    private static int flags;
    private static long changeTick;
    /**
     * MIN_VALUE means no spend yet, so spark() stays 0.
     */
    private static long spentTick = Long.MIN_VALUE;

    private IchorClientState() {
    }

    public static void set(float ichor, float cap, int newFlags) {
        net.minecraft.client.multiplayer.ClientLevel level =
                Minecraft.m_91087_().f_91073_;
        // Uses time 0 with no level loaded, so easing still has a base time.
        long now = level == null ? 0L : level.m_46467_();
        // The 0.01 margin keeps small float noise from counting as a spend.
        if (ichor < to - 0.01F) {
            spentTick = now; // a spend just happened: flash the bar
        }
        // Starts the next ease from the value shown right now, so a mid-ease update does not jump.
        from = value(now, 0.0F);
        to = ichor;
        capacity = cap;
        flags = newFlags;
        changeTick = now;
    }

    /** Reset all HUD state. */
    public static void clearAll() {
        from = 0.0F;
        to = 0.0F;
        capacity = 0.0F;
        flags = 0;
        changeTick = 0L;
        spentTick = Long.MIN_VALUE;
    }

    public static boolean isEquipped() {
        // Bit 1 means equipped, but a capacity of zero still counts as not equipped.
        return (flags & 1) != 0 && capacity > 0.0F;
    }

    public static boolean isAbsorbing() {
        return (flags & 2) != 0;
    }

    public static boolean isAscending() {
        return (flags & 4) != 0;
    }

    public static boolean isRecoiling() {
        return (flags & 8) != 0;
    }

    public static float capacity() {
        return capacity;
    }

    public static float value(long gameTime, float partialTick) {
        // Reaches the target EASE_TICKS (6) ticks after the last set; 3 ticks in, it is halfway.
        float t = Mth.m_14036_((gameTime - changeTick + partialTick) / EASE_TICKS, 0.0F, 1.0F);
        return Mth.m_14179_(t, from, to);
    }

    /** 1 right after a spend, decaying to 0 over {@link #SPARK_TICKS}; 0 if nothing was spent. */
    public static float spark(long gameTime, float partialTick) {
        if (spentTick == Long.MIN_VALUE) {
            return 0.0F;
        }
        float age = (gameTime - spentTick) + partialTick;
        // Ages beyond SPARK_TICKS, or a changeTick set before a level reload, give no spark.
        if (age < 0.0F || age > SPARK_TICKS) {
            return 0.0F;
        }
        return 1.0F - age / SPARK_TICKS;
    }
}
