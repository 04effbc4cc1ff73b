// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client;

/** The client's frame timer. */
public class Timer {
    /** partialTick: how far the frame is between two ticks (0..1). */
    public float f_92518_;
    /** tickDelta: the time since the last frame, in ticks. */
    float tickDelta;

    Timer() {
    }
}
