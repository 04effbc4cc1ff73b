// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.entity;

/** The creature kind that some enchantments key on (reached through LivingEntity.m_6336_). */
public class MobType {
    public static final MobType f_21640_ = new MobType(); // UNDEFINED
}
