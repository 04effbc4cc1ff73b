/*
 * Gives some wandering traders one extra offer of the Sunpiercer item when they join a level. Each
 * trader is marked in its persistent data so that it gets a single chance, and the offer is added
 * only when its random roll comes in under CHANCE.
 */
package com.taldania.marrelics.event;

import com.taldania.marrelics.MARRelicsMod;
import com.taldania.marrelics.registry.ModItems;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "marrelics", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SunpiercerTrades {
    /**
     * The roll must be strictly below this value, so a roll of exactly 0.05 gets no offer.
     */
    private static final float CHANCE = 0.05f;
    private static final int PRICE_BLOCKS = 64;
    private static final String TAG_ROLLED = "marrelics_sunpiercer_rolled";

    private SunpiercerTrades() {
    }

    @SubscribeEvent
    public static void onTraderJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof WanderingTrader trader)) return;

        // Each trader rolls only once, even if it rejoins the level
        CompoundTag data = trader.getPersistentData();
        if (data.m_128471_(TAG_ROLLED)) return;
        // The marker is written before the chance check, so a trader that loses the roll is marked
        // as well and never gets another roll.
        data.m_128379_(TAG_ROLLED, true);

        if (trader.m_217043_().m_188501_() >= CHANCE) return;

        // The offer costs PRICE_BLOCKS (64) of the f_42110_ item, allows a single use, gives zero
        // experience and has a price multiplier of 0.
        trader.m_6616_().add(new MerchantOffer(
                new ItemStack(Items.f_42110_, PRICE_BLOCKS),
                new ItemStack(ModItems.SUNPIERCER.get()),
                1, 0, 0.0f));
        MARRelicsMod.LOGGER.info("A wandering trader is carrying the Sunpiercer at {} {}",
                trader.m_20183_(), trader.m_9236_().m_46472_().m_135782_());
    }
}
