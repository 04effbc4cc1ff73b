/*
 * Checks three abilities of the Not Yet Dead Ring, using a foe placed beside the player. The dash
 * test records damage, casts the rewind, follows the dash until it ends, and measures how far the
 * player moved along z. The dodge test samples a hundred blows because the dodge is a chance. The
 * Falling Fist test swings until a freeze procs, then counts ticks up to the delayed strike and
 * past the release. NotYetDeadRingEventHandler holds the server-side dash and freeze states, and
 * NotYetDeadClientState mirrors them on the client after a tick or two.
 */
package com.taldania.marrelics;

import static com.taldania.marrelics.TestKit.cast;
import static com.taldania.marrelics.TestKit.hit;
import static com.taldania.marrelics.TestKit.messageKeys;
import static com.taldania.marrelics.TestKit.swing;
import static com.taldania.marrelics.TestKit.wear;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldania.marrelics.client.NotYetDeadClientState;
import com.taldania.marrelics.event.NotYetDeadRingEventHandler;
import com.taldania.marrelics.items.NotYetDeadRingItem;
import com.taldania.marrelics.registry.ModItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** J24: the Not Yet Dead Ring's health-rewinding dash, Still Falling dodge and Falling Fist. */
class J24NotYetDeadRingTest extends ModTestBase {

    @Test
    void j24_dashRewindsHealthToTheRecentPeakAndWardsOffHits() {
        ServerPlayer player = game.player();
        TestKit.Foe brute = TestKit.foe(game.level(), 3.5, 0.5);
        NotYetDeadRingItem item = (NotYetDeadRingItem) ModItems.NOT_YET_DEAD_RING.get();
        ItemStack ring = wear(player, "ring", item, 0);
        // The ticks before the hit let the ring record full health as the recent peak that the
        // dash rewinds to.
        tick(5);
        hit(brute, player, 8.0F);
        tick(1);
        assertEquals(12.0F, player.m_21223_(), 1e-4);

        double startZ = player.m_20189_();
        cast(player, item, NotYetDeadRingItem.ABILITY_NOT_FALLEN_YET);
        // Health rewinds from 12 back to 20, a rewind of 8.
        assertEquals(20.0F, player.m_21223_(), 1e-4);
        assertTrue(messageKeys(player).contains("message.marrelics.not_yet_dead.rewound"));
        assertTrue(item.isAbilityOnCooldown(ring, NotYetDeadRingItem.ABILITY_NOT_FALLEN_YET));
        // One experience per 2 health rewound.
        assertEquals(4, item.getExperience(ring));

        assertTrue(NotYetDeadRingEventHandler.isDashing(player));
        hit(brute, player, 5.0F);
        // The 5-damage blow is ignored while the dash is active.
        assertEquals(20.0F, player.m_21223_(), 1e-4, "no hit lands during the dash");
        tick(4);
        assertTrue(NotYetDeadClientState.afterimages().stream().anyMatch(a -> a.owner().equals(player.m_20148_())));
        tick(NotYetDeadRingItem.DASH_TICKS);
        assertFalse(NotYetDeadRingEventHandler.isDashing(player));
        // Ten ticks of distance / 10 along the look (+z), then a short slide.
        double dashed = player.m_20189_() - startZ;
        double distance = NotYetDeadRingItem.getDashDistance(ring);
        // The lower bound is the full dash distance; up to 1.5 blocks more is allowed for the
        // slide after it.
        assertTrue(dashed >= distance - 1e-6 && dashed < distance + 1.5, "dashed " + dashed + " of " + distance);
    }

    @Test
    void j24_stillFallingDodgesSomeLandingHits() {
        ServerPlayer player = game.player();
        TestKit.Foe brute = TestKit.foe(game.level(), 2.5, 0.5);
        NotYetDeadRingItem item = (NotYetDeadRingItem) ModItems.NOT_YET_DEAD_RING.get();
        ItemStack ring = wear(player, "ring", item, NotYetDeadRingItem.STILL_FALLING_LEVEL);
        item.setAbilityPoints(ring, NotYetDeadRingItem.ABILITY_STILL_FALLING, 10);
        // 8-10 % rolled, plus 1 % a point.
        assertEquals(19.0, NotYetDeadRingItem.getDodgeChance(ring), 1.0);

        int dodged = 0;
        for (int i = 0; i < 100; i++) {
            // Health is reset before each blow, so a dodge shows up as health still exactly at 20.
            player.m_21153_(20.0F);
            hit(brute, player, 3.0F);
            if (player.m_21223_() == 20.0F) dodged++;
        }
        // A dodge count strictly between 0 and 100 shows the chance is neither never nor always.
        assertTrue(dodged > 0 && dodged < 100, "dodged " + dodged);
        assertTrue(messageKeys(player).contains("message.marrelics.not_yet_dead.dodged"));
        tick(2);
        assertTrue(NotYetDeadClientState.isDodging(player.m_20148_()));
    }

    @Test
    void j24_fallingFistFreezesTheTargetThenItsAfterImageStrikes() {
        ServerPlayer player = game.player();
        TestKit.Foe brute = TestKit.foe(game.level(), 2.5, 0.5);
        NotYetDeadRingItem item = (NotYetDeadRingItem) ModItems.NOT_YET_DEAD_RING.get();
        ItemStack ring = wear(player, "ring", item, 0);
        item.setAbilityPoints(ring, NotYetDeadRingItem.ABILITY_FALLING_FIST, 10);
        // The brute is healed before each swing, so the swing that triggers the freeze is the only
        // damage left on it.
        for (int i = 0; i < 100 && !NotYetDeadRingEventHandler.isFrozen(brute); i++) {
            brute.m_21153_(20.0F);
            swing(player, brute, 3.0F);
        }
        assertTrue(NotYetDeadRingEventHandler.isFrozen(brute));
        // The freezing swing dealt its 3: 20 − 3 = 17.
        assertEquals(17.0F, brute.m_21223_(), 1e-4);
        int age = brute.f_19797_;
        int experience = item.getExperience(ring);

        tick(2);
        assertTrue(NotYetDeadClientState.isFrozen(brute.m_19879_()));
        assertTrue(NotYetDeadClientState.ghosts().stream().anyMatch(g -> g.targetId() == brute.m_19879_()));
        // A frozen creature cannot strike back.
        hit(brute, player, 5.0F);
        assertEquals(20.0F, player.m_21223_(), 1e-4);

        // Two ticks have already passed and one more follows, so the total reaches
        // FIST_DELAY_TICKS just at the next check.
        tick(NotYetDeadRingEventHandler.FIST_DELAY_TICKS - 3);
        assertEquals(17.0F, brute.m_21223_(), 1e-4);
        tick(1);
        // The After-Image lands the raw 3 of the swing.
        assertEquals(14.0F, brute.m_21223_(), 1e-4);
        assertEquals(experience + 1, item.getExperience(ring));
        // The brute's age is unchanged, because a frozen creature is not ticked at all.
        assertEquals(age, brute.f_19797_, "the frozen creature does not tick");

        // Released after its stun (and any chained Fists, at most three).
        tick(60);
        // Sixty ticks cover the stun and any chained Fists, after which the brute ticks again.
        assertFalse(NotYetDeadRingEventHandler.isFrozen(brute));
        assertTrue(brute.f_19797_ > age);
    }
}
