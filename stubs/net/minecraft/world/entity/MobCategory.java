// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.entity;

/** The spawn category of an entity type. */
public enum MobCategory {
    CREATURE,
    MISC
}
