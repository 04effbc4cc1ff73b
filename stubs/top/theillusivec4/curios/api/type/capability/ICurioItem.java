// Stand-in for Curios API (not served here): only the members this mod calls.
package top.theillusivec4.curios.api.type.capability;

import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;

/** An item that knows how it behaves in a curio slot. */
public interface ICurioItem {

    /**
     * Called each tick while the stack is worn in a curio slot (by ItemizedCurioCapability.curioTick;
     * RelicItem overrides it to count its cooldowns down).
     */
    default void curioTick(SlotContext slotContext, ItemStack stack) {
    }

    /** Whether the stack may go into the slot. */
    default boolean canEquip(SlotContext slotContext, ItemStack stack) {
        return true;
    }

    /** Whether using the item equips it into a free slot that accepts it. */
    default boolean canEquipFromUse(SlotContext slotContext, ItemStack stack) {
        return false;
    }
}
