// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.level.storage.loot;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ForgeHooks;

/** A loot table: its pools. */
public class LootTable {
    private final List<LootPool> pools = new ArrayList<>();

    // host: an empty table.
    public LootTable() {
    }

    /** Forge: adds a pool. */
    public void addPool(LootPool pool) {
        // Duplicate pool names are accepted here; Forge throws.
        pools.add(pool);
    }

    // host: the pools, for tests.
    public List<LootPool> pools() {
        return pools;
    }

    // host: rolls every pool once, then applies the global loot modifiers (as Forge does).
    public List<ItemStack> roll(LootContext ctx) {
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        for (LootPool p : pools) p.roll(ctx, out);
        return ForgeHooks.modifyLoot(ctx.getQueriedLootTableId(), out, ctx);
    }
}
