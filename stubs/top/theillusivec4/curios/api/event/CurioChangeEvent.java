// Stand-in for Curios API (not served here): only the members this mod calls.
package top.theillusivec4.curios.api.event;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingEvent;

/** Posted on MinecraftForge.EVENT_BUS after a curio slot's stack changed. */
public class CurioChangeEvent extends LivingEvent {
    private final ItemStack from;
    private final ItemStack to;

    // host: posted by the Curios stand-in when a slot's stack changes.
    public CurioChangeEvent(LivingEntity wearer, ItemStack from, ItemStack to) {
        super(wearer);
        this.from = from;
        this.to = to;
    }

    /** The stack that was in the slot. */
    public ItemStack getFrom() {
        return from;
    }

    /** The stack now in the slot. */
    public ItemStack getTo() {
        return to;
    }
}
