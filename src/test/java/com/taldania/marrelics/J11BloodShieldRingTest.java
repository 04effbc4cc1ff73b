package com.taldania.marrelics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldania.marrelics.client.BloodShieldClientState;
import com.taldania.marrelics.event.BloodShieldEventHandler;
import com.taldania.marrelics.registry.ModItems;

import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** J11: the Blood Shield Ring's toggle raises and drops the shield; its charge and impacts reach the client. */
class J11BloodShieldRingTest extends ModTestBase {

    /**
     * Equips a level-1 ring in the "ring" slot and returns that same stack, so tests can toggle
     * its shield.
     */
    private ItemStack ring() {
        ItemStack ring = TestKit.relic(ModItems.BLOOD_SHIELD_RING.get(), 1);
        TestKit.equip(game.player(), "ring", ring);
        return ring;
    }

    /**
     * The client bubble belonging to this player at the current game time, or null once it has
     * faded out.
     */
    private BloodShieldClientState.Bubble bubble() {
        return BloodShieldClientState.activeBubbles(game.level().m_46467_()).stream()
                .filter(b -> b.entityId() == game.player().m_19879_()).findFirst().orElse(null);
    }

    @Test
    void j11_castRaisesAndDropsTheShield() {
        ring();
        TestKit.cast(game.player(), ModItems.BLOOD_SHIELD_RING.get(), "blood_shield");
        assertTrue(BloodShieldEventHandler.isUp(game.player()));
        // Two ticks give the server's state time to reach the client before the bubble is read.
        tick(2);
        // Without Blood Magic the shield always shows full charge.
        assertEquals(1.0F, bubble().charge(game.level().m_46467_(), 0.0F));

        TestKit.cast(game.player(), ModItems.BLOOD_SHIELD_RING.get(), "blood_shield");
        assertFalse(BloodShieldEventHandler.isUp(game.player()));
        // Waits out the fade as well; while it fades the bubble is still listed, so an earlier
        // check could find it.
        tick(2 + BloodShieldClientState.FADE_OUT_TICKS);
        assertNull(bubble());
    }

    @Test
    void j11_chargeIsResentWhenItMovesAndImpactsFaceTheBlow() {
        ring();
        TestKit.cast(game.player(), ModItems.BLOOD_SHIELD_RING.get(), "blood_shield");
        // Blood Magic's charge model is what BloodMagicCompat hands in; here a fixed half charge.
        BloodShieldEventHandler.setChargeSource((player, stack) -> 0.5D);
        // The charge source is static, so the finally block restores the full-charge default for
        // every later test.
        try {
            tick(5);
            // Charge is stored on a 0-255 scale: 0.5 * 255 = 127.5, kept as 128.
            assertEquals(128, game.player().getPersistentData().m_128451_("blood_shield_charge"));
            // Twenty more ticks let the moved charge reach the client.
            tick(20);
            // The client reads the stored byte back, so 128 / 255 ≈ 0.50196, not exactly 0.5.
            assertEquals(128 / 255.0F, bubble().charge(game.level().m_46467_(), 0.0F), 1.0E-4F);
        } finally {
            BloodShieldEventHandler.setChargeSource((player, stack) -> 1.0D);
        }

        // A blow from a foe straight ahead (+z) ripples the membrane on that side.
        TestKit.Foe foe = TestKit.foe(game.level(), 0.5D, 6.0D);
        // The impact is called directly rather than through a real hit, so only its direction is
        // under test.
        BloodShieldEventHandler.impact(game.player(), foe.m_269291_().m_269333_(foe));
        tick(2);
        BloodShieldClientState.Impact impact = bubble().impacts()[0];
        assertNotNull(impact);
        // Above 0.95 means the impact points almost entirely along +z, toward the foe.
        assertTrue(impact.z() > 0.95F, "z " + impact.z());

        // Taking the ring off drops the shield on the next tick.
        TestKit.equip(game.player(), "ring", ItemStack.f_41583_);
        tick(1);
        assertFalse(BloodShieldEventHandler.isUp(game.player()));
    }
}
