// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;

/** The wandering trader and its offers. */
public class WanderingTrader extends PathfinderMob {
    private final List<MerchantOffer> offers = new ArrayList<>();

    public WanderingTrader(EntityType<? extends WanderingTrader> type, Level level) {
        super(type, level);
    }

    /** getOffers */
    public List<MerchantOffer> m_6616_() {
        // Never filled here; Minecraft generates trades on the first call.
        return offers;
    }
}
