// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/** Something holding item stacks by slot index. */
public interface Container {
    ItemStack m_8020_(int slot); // getItem
}
