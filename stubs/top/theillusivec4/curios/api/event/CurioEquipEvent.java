// Stand-in for Curios API (not served here): only the members this mod calls.
package top.theillusivec4.curios.api.event;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingEvent;

/** Posted on MinecraftForge.EVENT_BUS when a stack is put into a curio slot. */
public class CurioEquipEvent extends LivingEvent {
    private final ItemStack stack;

    // host: posted by the Curios stand-in when a slot's stack changes.
    public CurioEquipEvent(LivingEntity wearer, ItemStack stack) {
        super(wearer);
        this.stack = stack;
    }

    public ItemStack getStack() {
        return stack;
    }
}
