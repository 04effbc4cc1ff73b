package com.taldania.marrelics;

import static com.taldania.marrelics.TestKit.cast;
import static com.taldania.marrelics.TestKit.hit;
import static com.taldania.marrelics.TestKit.wear;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldania.marrelics.items.DamonsBlessingItem;
import com.taldania.marrelics.registry.ModItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.scores.PlayerTeam;
import org.junit.jupiter.api.Test;

/** J13: Damon's Blessing heals its wearer and nearby allies from the damage they deal; Satanic Wrath adds to it. */
class J13DamonsBlessingTest extends ModTestBase {

    @Test
    void j13_lifestealInRadiusAndSatanicWrath() {
        ServerPlayer owner = game.player();
        ServerPlayer ally = TestKit.player(game, "Ally", 5, 0);
        // Fifteen blocks away, outside the 9-block radius, unlike the ally at 5.
        ServerPlayer farAlly = TestKit.player(game, "FarAlly", 15, 0);
        ServerPlayer foe = TestKit.player(game, "Foe", 2, 2);
        PlayerTeam team = game.level().m_6188_().m_83492_("pack");
        for (String name : new String[] {"Tester", "Ally", "FarAlly"}) game.level().m_6188_().m_6546_(name, team);
        DamonsBlessingItem item = (DamonsBlessingItem) ModItems.DAMONS_BLESSING.get();
        ItemStack blessing = wear(owner, "charm", item, 5);
        double lifesteal = DamonsBlessingItem.getLifestealPercent(blessing);
        // At level 5 the lifesteal is 5-8 %, so a 10-damage hit heals 0.5-0.8.
        assertEquals(0.065, lifesteal, 0.015);

        // The wearer and an ally within the 9-block radius heal a share of what they deal.
        assertEquals(10.0F + 10.0F * lifesteal, healAfterHit(owner, foe), 1e-4);
        assertEquals(10.0F + 10.0F * lifesteal, healAfterHit(ally, foe), 1e-4);
        // The far ally deals the same blow but heals nothing.
        assertEquals(10.0F, healAfterHit(farAlly, foe), 1e-4);

        // Satanic Wrath adds its bonus to the wearer's own hits for 6 seconds.
        cast(owner, item, DamonsBlessingItem.ABILITY_SATANIC_WRATH);
        assertTrue(owner.getPersistentData().m_128471_("damons_wrath_active"));
        double wrath = lifesteal + DamonsBlessingItem.getBonusLifestealPercent(blessing);
        assertEquals(10.0F + 10.0F * wrath, healAfterHit(owner, foe), 1e-4);
        // The bonus belongs only to the caster; the ally keeps the base rate.
        assertEquals(10.0F + 10.0F * lifesteal, healAfterHit(ally, foe), 1e-4);
        // Six seconds are 120 ticks; the extra tick passes the end.
        tick(121);
        assertFalse(owner.getPersistentData().m_128471_("damons_wrath_active"));
        assertEquals(10.0F + 10.0F * lifesteal, healAfterHit(owner, foe), 1e-4);
    }

    /** The attacker's health after a 10-damage hit on the foe, starting from 10. */
    private static float healAfterHit(ServerPlayer attacker, ServerPlayer foe) {
        // Starting at 10 leaves room for the heal to show without reaching a cap.
        attacker.m_21153_(10.0F);
        // The foe is restored each time so the 10-damage hit always lands in full and never kills.
        foe.m_21153_(20.0F);
        hit(attacker, foe, 10.0F);
        return attacker.m_21223_();
    }
}
