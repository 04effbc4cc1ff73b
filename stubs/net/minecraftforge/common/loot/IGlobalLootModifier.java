// Stand-in for Forge 1.20.1 (not served here): only the members this mod calls.
package net.minecraftforge.common.loot;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** Changes the loot of every table roll (after the table's own pools). */
public interface IGlobalLootModifier {
    /**
     * host: reads the "conditions" of a modifier's JSON. Loot conditions have no decoder in these
     * stand-ins, so only an empty list is read.
     */
    Codec<LootItemCondition[]> LOOT_CONDITIONS_CODEC = (JsonElement json) -> {
        if (!json.isJsonArray() || json.getAsJsonArray().size() > 0) {
            throw new UnsupportedOperationException("only an empty conditions list can be read here: " + json);
        }
        return new LootItemCondition[0];
    };

    // host: applies the modifier to the loot rolled (called by ForgeHooks.modifyLoot).
    ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> generatedLoot, LootContext context);

    /** The codec that reads this modifier (as registered). */
    Codec<? extends IGlobalLootModifier> codec();
}
