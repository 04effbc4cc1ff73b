/*
 * Checks the Inexhaustible Chalice in three stages, with one player and a second player as the
 * target: the timed refill of an emptied chalice, the refused drink without Vampirism, and the
 * Blood Wrath damage bonus. Each stage reuses the chalice left in inventory slot 0 by the stage
 * before it, so the order matters. The bare-handed blow only differs from the first blow because
 * slot 0 is emptied between them.
 */
package com.taldania.marrelics;

import static com.taldania.marrelics.TestKit.hit;
import static com.taldania.marrelics.TestKit.messageKeys;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldania.marrelics.items.InexhaustibleChaliceItem;
import com.taldania.marrelics.registry.ModEffects;
import com.taldania.marrelics.registry.ModItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** J19: the Inexhaustible Chalice refills over time, needs Vampirism to drink, and Blood Wrath raises damage. */
class J19InexhaustibleChaliceTest extends ModTestBase {

    @Test
    void j19_refillRefusalWithoutVampirismAndBloodWrath() {
        ServerPlayer player = game.player();
        ServerPlayer foe = TestKit.player(game, "Foe", 2, 0);
        ItemStack chalice = new ItemStack(ModItems.INEXHAUSTIBLE_CHALICE.get());
        player.m_150109_().m_6836_(0, chalice);

        // An emptied chalice refills once the game time reaches its refill time.
        tick(1);
        // One tick after being placed, a freshly made chalice already counts as full.
        assertTrue(InexhaustibleChaliceItem.isFull(chalice));
        chalice.m_41784_().m_128379_("chalice_full", false);
        // Refill time is set to now + 20, so ten ticks later it is still empty and twenty ticks
        // later it is full again.
        chalice.m_41784_().m_128356_("chalice_refill_time", game.level().m_46467_() + 20);
        tick(10);
        assertFalse(InexhaustibleChaliceItem.isFull(chalice));
        // Model data 1 is the empty look, and the full chalice goes back to 0.
        assertEquals(1, chalice.m_41783_().m_128451_("CustomModelData"));
        tick(10);
        assertTrue(InexhaustibleChaliceItem.isFull(chalice));
        assertEquals(0, chalice.m_41783_().m_128451_("CustomModelData"));

        // Without Vampirism a right-click refuses and says why.
        InteractionResultHolder<ItemStack> use = chalice.m_41720_().m_7203_(game.level(), player, InteractionHand.MAIN_HAND);
        assertSame(InteractionResult.FAIL, use.m_19089_());
        assertTrue(messageKeys(player).contains("message.marrelics.inexhaustible_chalice.requires_vampirism"));

        // Blood Wrath II: +50% on blows with something in the main hand, nothing bare-handed.
        player.m_7292_(new MobEffectInstance(ModEffects.BLOOD_WRATH.get(), 200, 1));
        hit(player, foe, 8.0F);
        // Amplifier 1 is level II, so 8 × 1.5 = 12 comes off the target's 20.
        assertEquals(12.0F, 20.0F - foe.m_21223_(), 1e-4);
        player.m_150109_().m_6836_(0, ItemStack.f_41583_);
        // The target is healed back to 20 so the next difference reads the bare-handed blow alone,
        // which stays at 8.
        foe.m_21153_(20.0F);
        hit(player, foe, 8.0F);
        assertEquals(8.0F, 20.0F - foe.m_21223_(), 1e-4);
    }
}
