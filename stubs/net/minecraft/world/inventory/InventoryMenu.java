// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The player's own menu, with the vanilla slot order and screen positions: 0 crafting result, 1-4
 * crafting grid, 5-8 armour (head first), 9-35 main inventory, 36-44 hotbar, 45 off hand.
 */
public class InventoryMenu extends AbstractContainerMenu {
    // host: the menu over a player's inventory (the player makes it).
    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        Container crafting = new Crafting();
        f_38839_.add(new Slot(crafting, 0, 154, 28));
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 2; col++) f_38839_.add(new Slot(crafting, 1 + col + row * 2, 98 + col * 18, 18 + row * 18));
        }
        for (int i = 0; i < 4; i++) f_38839_.add(new Slot(inventory, 39 - i, 8, 8 + i * 18));
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) f_38839_.add(new Slot(inventory, col + (row + 1) * 9, 8 + col * 18, 84 + row * 18));
        }
        for (int col = 0; col < 9; col++) f_38839_.add(new Slot(inventory, col, 8 + col * 18, 142));
        f_38839_.add(new Slot(inventory, 40, 77, 62));
    }

    /** The 2x2 crafting grid and its result: always empty here (no recipes). */
    private static final class Crafting implements Container {
        public ItemStack m_8020_(int slot) {
            return ItemStack.f_41583_;
        }
    }
}
