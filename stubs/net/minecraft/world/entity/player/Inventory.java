// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * A player's 41 slots: 0-8 hotbar, 9-35 the rest of the main inventory, 36-39 armour (feet to
 * head), 40 the off hand. The selected hotbar slot is the main hand.
 */
public class Inventory implements Container {
    private static final int MAIN_SIZE = 36;
    private final Player player;
    private final List<ItemStack> slots = new ArrayList<>();
    // host: selected, the hotbar slot in the main hand (0-8).
    public int f_35977_;
    private int timesChanged;

    // internal: each Player owns one.
    public Inventory(Player player) {
        this.player = player;
        for (int i = 0; i < 41; i++) slots.add(ItemStack.f_41583_);
    }

    /** getContainerSize */
    public int m_6643_() {
        return slots.size();
    }

    /** getItem (out of range: empty) */
    @Override
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < slots.size() ? slots.get(slot) : ItemStack.f_41583_;
    }

    /** setItem */
    public void m_6836_(int slot, ItemStack stack) {
        if (slot >= 0 && slot < slots.size()) {
            slots.set(slot, stack);
        }
    }

    /** setChanged */
    public void m_6596_() {
        timesChanged++;
    }

    /** add: into the first empty main slot (the stack is emptied); false when there is none. */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        // Unlike Minecraft, there is no merging into a matching stack: only an empty main slot
        // takes it.
        for (int i = 0; i < MAIN_SIZE; i++) {
            if (slots.get(i).m_41619_()) {
                slots.set(i, stack.m_41777_());
                stack.m_41764_(0);
                m_6596_();
                return true;
            }
        }
        return false;
    }

    /** Each held stack gets its item's inventory tick (slot index within its part: main, armour, off hand). */
    void tick() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack stack = slots.get(i);
            if (stack.m_41619_()) continue;
            int index = i < MAIN_SIZE ? i : i < 40 ? i - MAIN_SIZE : 0;
            stack.m_41720_().m_6883_(stack, player.m_9236_(), player, index, f_35977_ == index);
        }
    }

    ItemStack selected() {
        return m_8020_(f_35977_);
    }
}
