/*
 * Checks the Mana Flux Veil's shield, from the server flag in the player's persistent data through
 * to the client-side shield list. A cast toggles the flag: the first cast raises it with a charge,
 * and the second clears it and removes the charge. Taking the veil off also clears it. The client
 * follows a tick or two behind, so each read of ManaShieldClientState comes after a tick(2). A
 * stopped shield stays listed while it fades, and is dropped only afterwards.
 */
package com.taldania.marrelics;

import static com.taldania.marrelics.TestKit.cast;
import static com.taldania.marrelics.TestKit.equip;
import static com.taldania.marrelics.TestKit.wear;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldania.marrelics.client.ManaShieldClientState;
import com.taldania.marrelics.items.ManaFluxVeilItem;
import com.taldania.marrelics.registry.ModItems;

import java.util.Collection;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** J23: the Mana Flux Veil's cast toggles its mana shield, whose state reaches the client. */
class J23ManaFluxVeilTest extends ModTestBase {

    @Test
    void j23_castTogglesTheShieldAndTheClientFollows() {
        ServerPlayer player = game.player();
        ManaFluxVeilItem veil = (ManaFluxVeilItem) ModItems.MANA_FLUX_VEIL.get();
        wear(player, "necklace", veil, 0);
        CompoundTag data = player.getPersistentData();

        cast(player, veil, ManaFluxVeilItem.ABILITY_MANA_SHIELD);
        // Without Iron's Spells the shield reads full: 255 of 255.
        assertTrue(data.m_128471_("mana_flux_shield_enabled"));
        // A charge of 255 out of 255 is why the client reports a charge of exactly 1.0 below.
        assertEquals(255, data.m_128451_("mana_flux_shield_charge"));
        tick(2);
        // Client-side state is queried by the client level's game time, not the server's.
        long now = game.client().f_91073_.m_46467_();
        Collection<ManaShieldClientState.Shield> shields = ManaShieldClientState.activeShields(now);
        assertEquals(1, shields.size());
        ManaShieldClientState.Shield shield = shields.iterator().next();
        assertEquals(player.m_20148_(), shield.playerId());
        assertEquals(1.0F, shield.charge(now, 0.0F), 1e-6);

        tick(40);
        assertTrue(data.m_128471_("mana_flux_shield_enabled"), "stays up while worn and toggled");

        cast(player, veil, ManaFluxVeilItem.ABILITY_MANA_SHIELD);
        assertFalse(data.m_128471_("mana_flux_shield_enabled"));
        // Stopping removes the charge key entirely rather than zeroing it.
        assertFalse(data.m_128441_("mana_flux_shield_charge"));
        tick(2);
        now = game.client().f_91073_.m_46467_();
        // Stopped: it fades over FADE_OUT_TICKS, then it is dropped.
        assertTrue(shield.intensity(now + 1, 0.0F) < 1.0F, "the client fades it out");
        // Once FADE_OUT_TICKS have passed, the client drops the shield.
        tick(ManaShieldClientState.FADE_OUT_TICKS);
        assertTrue(ManaShieldClientState.activeShields(game.client().f_91073_.m_46467_()).isEmpty());
    }

    @Test
    void j23_takingTheVeilOffDropsARaisedShield() {
        ServerPlayer player = game.player();
        ManaFluxVeilItem veil = (ManaFluxVeilItem) ModItems.MANA_FLUX_VEIL.get();
        wear(player, "necklace", veil, 0);
        cast(player, veil, ManaFluxVeilItem.ABILITY_MANA_SHIELD);
        tick(2);
        assertEquals(1, ManaShieldClientState.activeShields(game.client().f_91073_.m_46467_()).size());

        // Putting an empty stack in the necklace slot counts as taking the veil off, and one tick
        // lets the server notice.
        equip(player, "necklace", ItemStack.f_41583_);
        tick(1);
        assertFalse(player.getPersistentData().m_128471_("mana_flux_shield_enabled"));
        tick(2);
        long now = game.client().f_91073_.m_46467_();
        // The fading shield is still listed, so the call to next() finds it.
        ManaShieldClientState.Shield shield = ManaShieldClientState.activeShields(now).iterator().next();
        assertTrue(shield.intensity(now + 1, 0.0F) < 1.0F, "the client fades it out");
    }
}
