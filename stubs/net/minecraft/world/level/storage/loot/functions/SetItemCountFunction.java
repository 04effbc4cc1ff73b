// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.level.storage.loot.functions;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

/** Sets a rolled stack's count. */
public class SetItemCountFunction implements LootItemFunction {
    private final NumberProvider count;

    SetItemCountFunction(NumberProvider count) {
        this.count = count;
    }

    @Override public ItemStack apply(ItemStack stack, LootContext ctx) {
        // Not clamped here; Minecraft clamps the count to 0 through the max stack size.
        stack.m_41764_(count.m_142683_(ctx));
        return stack;
    }

    /** setCount */
    public static LootItemFunction.Builder m_165412_(NumberProvider count) {
        return () -> new SetItemCountFunction(count);
    }
}
