// Stand-in for Curios API (not served here): only the members this mod calls.
package top.theillusivec4.curios.api.type.capability;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotResult;

/**
 * An entity's curio inventory: slots grouped by identifier, searched in the order the slot types
 * were first used, then by index.
 */
public interface ICuriosItemHandler {

    /** The first worn stack of the item. */
    Optional<SlotResult> findFirstCurio(Item item);

    /** The first worn stack the filter accepts. */
    Optional<SlotResult> findFirstCurio(Predicate<ItemStack> filter);

    /** Every worn stack of the item. */
    List<SlotResult> findCurios(Item item);

    /** Every worn stack the filter accepts. */
    List<SlotResult> findCurios(Predicate<ItemStack> filter);

    /**
     * Puts a stack into slot {@code index} of the slot type (the empty stack empties it); nothing
     * happens when the entity has no such slot. Posts CurioUnequipEvent for the stack taken out, CurioEquipEvent for
     * the stack put in, then CurioChangeEvent.
     */
    void setEquippedCurio(String identifier, int index, ItemStack stack);
}
