// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.item;

/** What a piece of armour is made of. */
public interface ArmorMaterial {
    String m_6082_(); // getName
}
