// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.level.storage.loot.entries;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;

/** A loot entry that gives one item, changed by its functions. */
public class LootItem {
    private final Item item;
    private final List<LootItemFunction> functions;

    LootItem(Item item, List<LootItemFunction> functions) {
        this.item = item;
        this.functions = functions;
    }

    // Used by LootPool: the stack this entry gives.
    public ItemStack create(LootContext ctx) {
        ItemStack stack = new ItemStack(item);
        // Oversized stacks stay whole here; Minecraft splits loot into max-size stacks.
        for (LootItemFunction f : functions) stack = f.apply(stack, ctx);
        return stack;
    }

    /** lootTableItem */
    public static Builder m_79579_(ItemLike item) {
        return new Builder(item.m_5456_());
    }

    /** Builds an item entry. */
    public static class Builder {
        private final Item item;
        private final List<LootItemFunction> functions = new ArrayList<>();

        Builder(Item item) {
            this.item = item;
        }

        public Builder m_79078_(LootItemFunction.Builder function) { // apply
            functions.add(function.m_7453_());
            return this;
        }

        // Used by LootPool.Builder.
        public LootItem build() {
            return new LootItem(item, List.copyOf(functions));
        }
    }
}
