// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.entity;

/** A mob that is only hostile once angered. */
public interface NeutralMob {
}
