// Stand-in for Curios API (not served here): only the members this mod calls.
package top.theillusivec4.curios.api;

import net.minecraft.world.item.ItemStack;

/** A stack found in a curio slot, with the slot it is in. */
public record SlotResult(SlotContext slotContext, ItemStack stack) {
}
