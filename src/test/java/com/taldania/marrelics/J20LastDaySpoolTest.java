package com.taldania.marrelics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldania.marrelics.event.LastDaySpoolEventHandler;
import com.taldania.marrelics.items.LastDaySpoolItem;
import com.taldania.marrelics.registry.ModCreativeTabs;
import com.taldania.marrelics.registry.ModItems;
import com.taldania.marrelics.utils.RelicDamageUtils;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import org.junit.jupiter.api.Test;

/** J20: the Last Day Spool is held back by RelicRollout: unregistered, and its deferral inert. */
class J20LastDaySpoolTest extends ModTestBase {

    @Test
    void j20_heldBackSpoolDefersNothing() {
        // The spool has no registry entry, so the test builds one straight from its class below.
        assertFalse(ModItems.LAST_DAY_SPOOL.isPresent());
        assertTrue(ModCreativeTabs.MAR_RELICS_TAB.get().displayItems().stream()
                .noneMatch(stack -> stack.m_41720_() instanceof LastDaySpoolItem));

        // Even a spool made from its class and worn (a stack kept from before the hold) defers nothing.
        ServerPlayer player = game.player();
        TestKit.wear(player, "charm", new LastDaySpoolItem(), 10);
        TestKit.Foe brute = TestKit.foe(game.level(), 2.5, 0.5);
        DamageSource blow = player.m_269291_().m_269333_(brute);
        // defer returns the amount that lands now. All 10 coming back means nothing was held for
        // later.
        assertEquals(10.0F, LastDaySpoolEventHandler.defer(player, blow, 10.0F));

        // True damage, the path that asks the spool, lands whole and nothing is paid later.
        RelicDamageUtils.applyTrueDamage(player, 10.0F, brute);
        assertEquals(10.0F, player.m_21223_(), 1e-4);
        // No wound record is written to persistent data, so the 120 ticks that follow have nothing
        // to pay out.
        assertFalse(player.getPersistentData().m_128441_("marrelics_last_day_wounds"));
        tick(120);
        assertEquals(10.0F, player.m_21223_(), 1e-4);
    }
}
