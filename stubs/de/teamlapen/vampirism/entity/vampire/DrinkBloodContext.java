// Stand-in for Vampirism (not served here): only the members this mod calls.
package de.teamlapen.vampirism.entity.vampire;

import net.minecraft.world.item.ItemStack;

/** Where drunk blood comes from (here: an item stack). */
public class DrinkBloodContext {
    private final ItemStack stack;

    public DrinkBloodContext(ItemStack stack) {
        this.stack = stack;
    }
}
