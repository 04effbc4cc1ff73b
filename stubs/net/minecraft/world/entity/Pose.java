// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.entity;

/** The body pose an entity takes (its dimensions may depend on it). */
public enum Pose {
    STANDING
}
