/*
 * Tests the Crimson Shield on a real server player. The passive test gives the shield points in
 * damage_block, checks the block chance and amount they produce, then lands forty 15-damage blows
 * from 20 health and sorts each into missed or blocked. The guard test puts the owner and an ally
 * on one team, casts the guard, and checks that every hit on the ally is cut, that both the
 * server-side ally and the client see the chestplate visual, and that everything reverts once the
 * duration runs out.
 */
package com.taldania.marrelics;

import static com.taldania.marrelics.TestKit.cast;
import static com.taldania.marrelics.TestKit.hit;
import static com.taldania.marrelics.TestKit.messageKeys;
import static com.taldania.marrelics.TestKit.wear;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldania.marrelics.client.CrimsonGuardClientVisuals;
import com.taldania.marrelics.items.CrimsonShieldItem;
import com.taldania.marrelics.registry.ModItems;
import com.taldania.marrelics.util.CrimsonGuardVisualType;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.scores.PlayerTeam;
import org.junit.jupiter.api.Test;

/** J12: the Crimson Shield blocks hits on its wearer by chance, and its guard shields allies. */
class J12CrimsonShieldTest extends ModTestBase {

    @Test
    void j12_passiveBlockTakesTheBlockAmountOffSomeHits() {
        ServerPlayer player = game.player();
        ServerPlayer foe = TestKit.player(game, "Foe", 3, 0);
        CrimsonShieldItem item = (CrimsonShieldItem) ModItems.CRIMSON_SHIELD.get();
        ItemStack shield = wear(player, "charm", item, 0);
        // Five points in damage_block add 15 % chance and 10 block on top of the rolled base,
        // giving 30-40 % and 12-14; the deltas below cover exactly those ranges.
        item.setAbilityPoints(shield, "damage_block", 5);
        // Rolled 15-25 % and 2-4, plus 3 % and 2 per point.
        assertEquals(35.0, CrimsonShieldItem.getBlockChance(shield), 5.0);
        float amount = (float) CrimsonShieldItem.getBlockAmount(shield);
        assertEquals(13.0, amount, 1.0);

        int blocked = 0;
        // Blocking is random, so the loop checks only that both outcomes occur; it fails only if
        // all 40 rolls go the same way.
        for (int i = 0; i < 40; i++) {
            // Health goes back to 20 before each blow, so the loss is always measured against the
            // same start.
            player.m_21153_(20.0F);
            hit(foe, player, 15.0F);
            float taken = 20.0F - player.m_21223_();
            // A loss of exactly 15 means the roll missed and nothing was blocked.
            if (taken == 15.0F) continue;
            // Any other loss must be the hit minus the whole block amount, with no partial blocks;
            // an amount of 13 leaves 2 taken.
            assertEquals(15.0F - amount, taken, 1e-4);
            blocked++;
        }
        assertTrue(blocked > 0 && blocked < 40, "blocked " + blocked);
        assertTrue(messageKeys(player).contains("message.marrelics.crimson_shield.blocked"));
    }

    @Test
    void j12_activeGuardBlocksEveryHitOnAlliesAndShowsOnTheClient() {
        ServerPlayer owner = game.player();
        ServerPlayer ally = TestKit.player(game, "Ally", 4, 0);
        ServerPlayer foe = TestKit.player(game, "Foe", -3, 0);
        // Owner and ally join one scoreboard team by name, so the ally counts as the owner's ally
        // and the foe does not.
        PlayerTeam team = game.level().m_6188_().m_83492_("guard");
        game.level().m_6188_().m_6546_("Tester", team);
        game.level().m_6188_().m_6546_("Ally", team);
        CrimsonShieldItem item = (CrimsonShieldItem) ModItems.CRIMSON_SHIELD.get();
        ItemStack shield = wear(owner, "charm", item, 5);

        cast(owner, item, "active_guard");
        assertTrue(owner.getPersistentData().m_128471_("crimson_shield_active"));
        // Flat block plus a share of the owner's 20 max health, every hit.
        float total = (float) CrimsonShieldItem.getTotalBlockAmount(shield, owner);
        for (int i = 0; i < 3; i++) {
            ally.m_21153_(20.0F);
            hit(foe, ally, 10.0F);
            // Unlike the passive roll, every one of the three hits is cut; a total of 6 leaves 4
            // of the 10 taken.
            assertEquals(10.0F - total, 20.0F - ally.m_21223_(), 1e-4);
        }
        // One tick lets the guard state reach the client before the visuals are read.
        tick(1);
        assertEquals(CrimsonGuardVisualType.CHESTPLATE, CrimsonGuardClientVisuals.get(ally));
        assertEquals(CrimsonGuardVisualType.CHESTPLATE, CrimsonGuardClientVisuals.get(game.client().f_91074_));

        // Duration is in seconds and runs for 20 ticks each; the extra tick goes past the end, so
        // 8 seconds means 161 ticks.
        tick((int) (CrimsonShieldItem.getDuration(shield) * 20) + 1);
        assertTrue(messageKeys(owner).contains("message.marrelics.crimson_shield.guard_ended"));
        // A visual of 0 means none is shown.
        assertEquals(0, CrimsonGuardClientVisuals.get(ally));
        ally.m_21153_(20.0F);
        hit(foe, ally, 10.0F);
        // With the guard gone the ally takes the full 10.
        assertEquals(10.0F, 20.0F - ally.m_21223_(), 1e-4);
    }
}
