/*
 * Checks the Shade Blade's two steps end to end. A use call passes and changes nothing until
 * m_20260_(true) is set; after that it sets the "shade_blade_active" persistent flag, sends the
 * activation message and starts a cooldown. The next hit adds getBonusDamage, applies SHADOW_VOID
 * and ends the state, so a second hit is plain. A use while that cooldown runs returns FAIL with
 * the cooldown message.
 */
package com.taldania.marrelics;

import static com.taldania.marrelics.TestKit.hit;
import static com.taldania.marrelics.TestKit.messageKeys;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldania.marrelics.items.ShadeBladeItem;
import com.taldania.marrelics.registry.ModEffects;
import com.taldania.marrelics.registry.ModItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** J30: sneak-use of the Shade Blade vanishes its bearer; the first strike out of the shade hits harder and seals the victim. */
class J30ShadeBladeTest extends ModTestBase {
    /**
     * One registered instance serves both tests; the cast throws if SHADE_BLADE holds another item
     * type.
     */
    private final ShadeBladeItem item = (ShadeBladeItem) ModItems.SHADE_BLADE.get();

    @Test
    void j30_sneakUseVanishesAndTheNextStrikeAddsBonusAndShadowVoid() {
        ServerPlayer player = game.player();
        ItemStack blade = new ItemStack(item);
        player.m_150109_().m_6836_(0, blade);
        TestKit.Foe foe = TestKit.foe(game.level(), 2, 0);

        // Without sneaking, use passes and nothing happens.
        assertEquals(InteractionResult.PASS, item.m_7203_(game.level(), player, InteractionHand.MAIN_HAND).m_19089_());
        assertFalse(player.m_20145_());

        player.m_20260_(true);
        item.m_7203_(game.level(), player, InteractionHand.MAIN_HAND);
        assertTrue(player.m_20145_());
        assertTrue(player.getPersistentData().m_128471_("shade_blade_active"));
        assertTrue(messageKeys(player).contains("message.marrelics.shade_blade.activated"));
        assertTrue(player.m_36335_().m_41519_(item));

        float bonus = (float) ShadeBladeItem.getBonusDamage(blade);
        hit(player, foe, 1.0F);
        // The foe starts at 20, so the lost health is the whole blow: with a bonus of 3, a 1.0 hit
        // must take 4.0.
        assertEquals(1.0F + bonus, 20.0F - foe.m_21223_(), 1e-4);
        MobEffectInstance seal = foe.m_21124_(ModEffects.SHADOW_VOID.get());
        assertNotNull(seal);
        // Scaling happens before truncation: a duration of 2.5 gives exactly 50.
        assertEquals((int) ((float) ShadeBladeItem.getDisableDuration(blade) * 20), seal.m_19557_());
        assertFalse(player.m_20145_());

        // The shade is spent: the next strike is plain.
        foe.m_21153_(20.0F);
        hit(player, foe, 1.0F);
        assertEquals(1.0F, 20.0F - foe.m_21223_(), 1e-4);
    }

    @Test
    void j30_useOnCooldownIsRefusedWithAMessage() {
        ServerPlayer player = game.player();
        player.m_150109_().m_6836_(0, new ItemStack(item));
        player.m_20260_(true);
        item.m_7203_(game.level(), player, InteractionHand.MAIN_HAND);
        // This hit spends the shade, so the refused use below meets only the running cooldown and
        // not an active state.
        hit(player, TestKit.foe(game.level(), 2, 0), 1.0F);
        // Cleared so index 0 is the refusal and not the activation message.
        player.receivedMessages().clear();

        assertEquals(InteractionResult.FAIL, item.m_7203_(game.level(), player, InteractionHand.MAIN_HAND).m_19089_());
        assertEquals("message.marrelics.ability_cooldown", messageKeys(player).get(0));
        assertFalse(player.m_20145_());
        assertFalse(player.getPersistentData().m_128471_("shade_blade_active"));
    }
}
