// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.item;

/** Whether tooltips are advanced (F3+H). */
public interface TooltipFlag {
}
