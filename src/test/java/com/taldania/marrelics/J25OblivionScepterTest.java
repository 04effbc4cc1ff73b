/*
 * Checks the Oblivion Scepter's refusals when Iron's Spells is absent and when the scepter is
 * carried but not held. Each path must fail before any effect. The test looks for the exact
 * messages, for no ArcaneOrbEntity, and for no item or ability cooldown, so a refusal that still
 * fired or spent a cooldown would show up.
 */
package com.taldania.marrelics;

import static com.taldania.marrelics.TestKit.cast;
import static com.taldania.marrelics.TestKit.messageKeys;
import static com.taldania.marrelics.TestKit.relic;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.taldania.marrelics.entity.ArcaneOrbEntity;
import com.taldania.marrelics.items.OblivionScepterItem;
import com.taldania.marrelics.registry.ModItems;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** J25: without Iron's Spells the Oblivion Scepter refuses to fire and says why. */
class J25OblivionScepterTest extends ModTestBase {

    @Test
    void j25_withoutIronsSpellsTheScepterRefusesWithItsMessage() {
        ServerPlayer player = game.player();
        OblivionScepterItem item = (OblivionScepterItem) ModItems.OBLIVION_SCEPTER.get();
        // The scepter is made at ECLIPSE_REQUIRED_LEVEL, so its level is not what causes the
        // refusal.
        ItemStack scepter = relic(item, OblivionScepterItem.ECLIPSE_REQUIRED_LEVEL);
        player.m_8061_(EquipmentSlot.MAINHAND, scepter);

        assertEquals(InteractionResult.FAIL, item.m_7203_(game.level(), player, InteractionHand.MAIN_HAND).m_19089_());
        cast(player, item, OblivionScepterItem.ABILITY_SANITY_ECLIPSE);
        // There are two identical messages, one from the right-click use and one from the cast,
        // and the exact list also rules out any other message.
        assertEquals(List.of("message.marrelics.oblivion_scepter.no_magic", "message.marrelics.oblivion_scepter.no_magic"),
                messageKeys(player));
        assertFalse(game.level().entities().stream().anyMatch(e -> e instanceof ArcaneOrbEntity));
        // The item cooldown is read from the player's cooldown tracker, separately from the
        // ability cooldown on the stack.
        assertFalse(player.m_36335_().m_41519_(item), "no orb cooldown");
        assertFalse(item.isAbilityOnCooldown(scepter, OblivionScepterItem.ABILITY_SANITY_ECLIPSE));
    }

    @Test
    void j25_eclipseCastFromTheBagAsksForTheScepterInHand() {
        ServerPlayer player = game.player();
        OblivionScepterItem item = (OblivionScepterItem) ModItems.OBLIVION_SCEPTER.get();
        ItemStack scepter = relic(item, OblivionScepterItem.ECLIPSE_REQUIRED_LEVEL);
        // The Eclipse may be cast from the inventory, but it needs the scepter in a hand.
        player.m_150109_().m_6836_(8, scepter);

        cast(player, item, OblivionScepterItem.ABILITY_SANITY_ECLIPSE);
        // Only the not_held message is sent on this path, without no_magic.
        assertEquals(List.of("message.marrelics.oblivion_scepter.not_held"), messageKeys(player));
        assertFalse(item.isAbilityOnCooldown(scepter, OblivionScepterItem.ABILITY_SANITY_ECLIPSE));
    }
}
