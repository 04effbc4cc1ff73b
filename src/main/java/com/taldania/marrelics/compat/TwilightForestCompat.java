/*
 * Adds a Sunpiercer pool to Twilight Forest reward chests as their loot tables load, but only
 * while relic loot is enabled in config. A table matches when it is in the twilightforest
 * namespace and is either in the set or has an id containing reward or vault. Each matching table
 * gets one pool that can yield a single Sunpiercer at the configured chance.
 */
package com.taldania.marrelics.compat;

import com.taldania.marrelics.MARRelicsMod;
import com.taldania.marrelics.config.ModConfig;
import com.taldania.marrelics.registry.ModItems;

import java.util.Set;

import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.functions.SetItemCountFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.LootTableLoadEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class TwilightForestCompat {

    /**
     * Every listed id also contains reward or vault, so the substring checks in onLootLoad already
     * accept each of them.
     */
    private static final Set<String> TF_BOSS_LOOT_TABLES = Set.of(
        "twilightforest:structures/naga_courtyard/naga_reward",
        "twilightforest:structures/lich_tower/lich_reward",
        "twilightforest:structures/labyrinth/labyrinth_vault",
        "twilightforest:structures/hydra/hydra_reward",
        "twilightforest:structures/ur_ghast/ur_ghast_reward",
        "twilightforest:structures/knight_phantom/knight_phantom_reward",
        "twilightforest:structures/snow_queen/snow_queen_reward",
        "twilightforest:structures/final_castle/final_castle_reward"
    );

    public static void init() {
        MinecraftForge.EVENT_BUS.register(TwilightForestCompat.class);
        MARRelicsMod.LOGGER.info("Twilight Forest compatibility initialized!");
    }

    @SubscribeEvent
    public static void onLootLoad(LootTableLoadEvent event) {
        // Config is read as each table loads, so a change applies only to tables loaded after it.
        if (!ModConfig.ENABLE_RELIC_LOOT.get()) return;

        // The namespace is checked first, so tables from other mods whose paths contain reward or
        // vault are left alone.
        if (!("twilightforest".equals(event.getName().m_135827_()))) return;

        String tableName = event.getName().toString();
        boolean isBossChest = TF_BOSS_LOOT_TABLES.contains(tableName)
                || tableName.contains("reward")
                || tableName.contains("vault");

        if (!isBossChest) return;

        // Built with one constant roll and a single Sunpiercer entry of count 1, gated by the
        // configured chance: a chance of 0.1 fills about one matching chest in ten.
        LootPool extraPool = LootPool.m_79043_()
                .name("marrelics_sunpiercer")
                .m_165133_(ConstantValue.m_165692_(1))
                .m_79076_(LootItem.m_79579_(ModItems.SUNPIERCER.get())
                        .m_79078_(SetItemCountFunction.m_165412_(ConstantValue.m_165692_(1))))
                .m_79080_(LootItemRandomChanceCondition.m_81927_(ModConfig.SUNPIERCER_LOOT_CHANCE.get().floatValue()))
                .m_79082_();

        event.getTable().addPool(extraPool);
    }
}
