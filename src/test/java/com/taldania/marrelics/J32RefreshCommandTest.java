/*
 * Sets three cooldowns on one player: an ability cooldown on a worn Crimson Shield, one on a Shade
 * Blade stack in slot 3, and m_41524_ on the blade item. /refresh must then return 2, clear all
 * three and send only the done message. A second run aimed at another player, with nothing left to
 * clear, returns 0, tells the caller so and tells the target.
 */
package com.taldania.marrelics;

import static com.taldania.marrelics.TestKit.messageKeys;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldania.marrelics.items.CrimsonShieldItem;
import com.taldania.marrelics.items.ShadeBladeItem;
import com.taldania.marrelics.registry.ModItems;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** J32: /refresh clears the targets' relic ability and item cooldowns and reports how many; with none, it says so. */
class J32RefreshCommandTest extends ModTestBase {

    @Test
    void j32_refreshClearsCooldownsAndCountsThem() {
        ServerPlayer player = game.player();
        CrimsonShieldItem shield = (CrimsonShieldItem) ModItems.CRIMSON_SHIELD.get();
        ItemStack worn = TestKit.wear(player, "charm", shield, 5);
        shield.setAbilityCooldown(worn, "active_guard", 400);
        ShadeBladeItem blade = (ShadeBladeItem) ModItems.SHADE_BLADE.get();
        ItemStack carried = new ItemStack(blade);
        player.m_150109_().m_6836_(3, carried);
        blade.setAbilityCooldown(carried, ShadeBladeItem.ABILITY_SHADOW_VOID, 100);
        player.m_36335_().m_41524_(blade, 1000);

        // The count is pinned at 2 while three cooldowns are set above, so any change in how
        // /refresh counts breaks this line.
        assertEquals(2, game.run("/refresh"));
        assertEquals(0, shield.getAbilityCooldown(worn, "active_guard"));
        assertEquals(0, blade.getAbilityCooldown(carried, ShadeBladeItem.ABILITY_SHADOW_VOID));
        assertFalse(player.m_36335_().m_41519_(blade));
        // List.of also checks that no other message reached the caller.
        assertEquals(List.of("commands.marrelics.refresh.done"), messageKeys(player));

        // Nothing left: it says so; another target is told of the refresh.
        ServerPlayer other = TestKit.player(game, "Other", 2, 0);
        // The target has nothing to clear: the caller gets the nothing key and the target gets the
        // notified key.
        assertEquals(0, game.run("/refresh Other"));
        assertTrue(messageKeys(player).contains("commands.marrelics.refresh.nothing"));
        assertEquals(List.of("commands.marrelics.refresh.notified"), messageKeys(other));
    }
}
