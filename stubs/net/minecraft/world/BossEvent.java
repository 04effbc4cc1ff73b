// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world;

/** A boss bar: visible or hidden. */
public abstract class BossEvent {
    protected boolean f_146634_ = true; // visible

    protected BossEvent() {
    }
}
