// Stand-in for Curios API (not served here): only the members this mod calls.
package top.theillusivec4.curios.common.inventory;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

/** A slot of Curios' screen: shows what the wearer has in one curio slot (the mod knows it by its class name). */
public class CurioSlot extends Slot {

    // host: slot `index` of the wearer's slot type `identifier`, at (x, y) in the screen.
    public CurioSlot(LivingEntity wearer, String identifier, int index, int x, int y) {
        super(slot -> CuriosApi.getCuriosInventory(wearer).resolve()
                .flatMap(curios -> curios.findCurios(stack -> true).stream()
                        .filter(worn -> worn.slotContext().identifier().equals(identifier) && worn.slotContext().index() == slot)
                        .findFirst())
                .map(SlotResult::stack).orElse(ItemStack.f_41583_), index, x, y);
    }
}
