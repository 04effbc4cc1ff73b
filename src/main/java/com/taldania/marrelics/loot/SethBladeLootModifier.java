/*
 * Adds one Seth blade to a chest's loot the first time a desert pyramid or cataclysm pyramid table
 * is rolled. The world flag held by SethBladeWorldData for the level is checked and then set, so
 * later rolls in that level see the blade as already placed.
 */
package com.taldania.marrelics.loot;

import com.google.common.base.Suppliers;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.taldania.marrelics.MARRelicsMod;
import com.taldania.marrelics.items.SethBladeWorldData;
import com.taldania.marrelics.registry.ModItems;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;

public class SethBladeLootModifier extends LootModifier {
    /**
     * Memoized so the codec is built once on first use. codecStart reads only the loot conditions,
     * so the modifier carries no other settings.
     */
    public static final Supplier<Codec<SethBladeLootModifier>> CODEC = Suppliers.memoize(
        () -> RecordCodecBuilder.create(inst -> codecStart(inst).apply(inst, SethBladeLootModifier::new))
    );

    private static final ResourceLocation DESERT_PYRAMID =
        new ResourceLocation("minecraft", "chests/desert_pyramid");

    public SethBladeLootModifier(LootItemCondition[] conditions) {
        super(conditions);
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        // Tables that are not tombs return before any world data is loaded, so ordinary chests pay
        // only the id comparison.
        if (!isTomb(context.getQueriedLootTableId())) return generatedLoot;

        ServerLevel level = context.m_78952_();

        SethBladeWorldData data = SethBladeWorldData.get(level);

        // Finding the blade also stops placement, not just placing it, so the blade is not placed
        // again once a player has it.
        if (data.isPlaced() || data.isFound()) {
            return generatedLoot;
        }

        // The flag is set before the stack is added, so a nested roll for the same level during
        // this call would already see it as placed.
        data.markPlaced();
        generatedLoot.add(new ItemStack(ModItems.SETH_BLADE.get()));
        // Logs the table id and the context value for LootContextParams.f_81460_ to mark where the
        // single placement happened.
        MARRelicsMod.LOGGER.info("The Blade of Seth has been placed in {} at {}",
            context.getQueriedLootTableId(), context.m_78953_(LootContextParams.f_81460_));

        return generatedLoot;
    }

    /**
     * A null table id is never a tomb. Besides the exact vanilla desert pyramid id, any table in
     * the cataclysm namespace whose path contains "pyramid" matches, for example
     * cataclysm:chests/pyramid_treasure.
     */
    private static boolean isTomb(ResourceLocation table) {
        if (table == null) return false;
        if (DESERT_PYRAMID.equals(table)) return true;
        return "cataclysm".equals(table.m_135827_()) && table.m_135815_().contains("pyramid");
    }

    @Override
    public Codec<? extends IGlobalLootModifier> codec() {
        // The cast goes through Codec<?> because the memoized codec's type does not convert
        // directly to the wildcard return type.
        return (Codec<? extends IGlobalLootModifier>) (Codec<?>) CODEC.get();
    }
}
