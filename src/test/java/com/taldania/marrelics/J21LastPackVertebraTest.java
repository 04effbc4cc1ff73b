package com.taldania.marrelics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldania.marrelics.client.LastPackTrailClientState;
import com.taldania.marrelics.items.LastPackVertebraItem;
import com.taldania.marrelics.registry.ModCreativeTabs;
import com.taldania.marrelics.registry.ModItems;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** J21: the Last Pack Vertebra is held back by RelicRollout: unregistered, and its hunt does nothing. */
class J21LastPackVertebraTest extends ModTestBase {

    @Test
    void j21_heldBackVertebraHuntsNothing() {
        assertFalse(ModItems.LAST_PACK_VERTEBRA.isPresent());
        assertTrue(ModCreativeTabs.MAR_RELICS_TAB.get().displayItems().stream()
                .noneMatch(stack -> stack.m_41720_() instanceof LastPackVertebraItem));

        // A vertebra made from its class and worn: casting its trail at a creature in sight does
        // nothing, not even the "Werewolves missing" notice an open hunt would give.
        ServerPlayer player = game.player();
        LastPackVertebraItem vertebra = new LastPackVertebraItem();
        TestKit.wear(player, "charm", vertebra, 10);
        TestKit.Foe prey = TestKit.foe(game.level(), 0.5, 4.5);
        // The cast gives no result of its own, so the test judges it only by what it leaves
        // behind.
        TestKit.cast(player, vertebra, LastPackVertebraItem.ABILITY_UNRETURNING_TRAIL);
        tick(20);
        assertEquals(List.of(), TestKit.messageKeys(player));
        // The client is asked at its own game time, 20 ticks after the cast.
        assertTrue(LastPackTrailClientState.activeHunts(game.client().f_91073_.m_46467_()).isEmpty());
        // The prey keeps its full 20 health, so the trail dealt no damage.
        assertEquals(20.0F, prey.m_21223_(), 1e-4);
    }
}
