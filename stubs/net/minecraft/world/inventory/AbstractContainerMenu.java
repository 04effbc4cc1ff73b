// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

/** A menu: its slots and the stack carried on the cursor. */
public abstract class AbstractContainerMenu {
    public final List<Slot> f_38839_ = new ArrayList<>(); // slots
    private ItemStack carried = ItemStack.f_41583_;

    protected AbstractContainerMenu() {
    }

    public ItemStack m_142621_() { return carried; } // getCarried

    // host: setCarried: the stack held on the cursor.
    public void m_142503_(ItemStack stack) { carried = stack; }

    /** broadcastChanges: sends changed slots to the client (the integrated client reads the same stacks). */
    public void m_38946_() {
    }
}
