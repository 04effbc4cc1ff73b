/*
 * Checks the Rime Giant Bracer's Primordial Cold. A swing puts the effect on its target,
 * TimeDilation registers a slowed clock for that target, and from RIMED_WOUNDS_LEVEL the target's
 * heals are also cut. The first test follows one hit to the end of TimeDilation.DURATION_TICKS,
 * checking the rate the client sees and counting the creature's own ticks. The second test shows
 * that the heal cut is absent one level lower, and that removing the effect by hand also ends the
 * slow.
 */
package com.taldania.marrelics;

import static com.taldania.marrelics.TestKit.swing;
import static com.taldania.marrelics.TestKit.wear;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldania.marrelics.client.RimeGiantBracerClientState;
import com.taldania.marrelics.items.RimeGiantBracerItem;
import com.taldania.marrelics.registry.ModEffects;
import com.taldania.marrelics.registry.ModItems;
import com.taldania.marrelics.util.SlowClock;
import com.taldania.marrelics.util.TimeDilation;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** J27: the Rime Giant Bracer's hit slows its target's time (Primordial Cold) and cuts its heals. */
class J27RimeGiantBracerTest extends ModTestBase {

    @Test
    void j27_hitSlowsTheTargetCutsItsHealsAndTheClientFollows() {
        ServerPlayer player = game.player();
        TestKit.Foe brute = TestKit.foe(game.level(), 2.5, 0.5);
        RimeGiantBracerItem item = (RimeGiantBracerItem) ModItems.RIME_GIANT_BRACER.get();
        ItemStack bracer = wear(player, "hands", item, RimeGiantBracerItem.RIMED_WOUNDS_LEVEL);
        item.setAbilityPoints(bracer, RimeGiantBracerItem.ABILITY_PRIMORDIAL_COLD, 10);
        float slow = (float) RimeGiantBracerItem.getSlow(bracer);
        float cut = (float) RimeGiantBracerItem.getHealingReduction(bracer);
        // 12-15 % plus 1.5 a point; 8-10 %.
        assertEquals(0.285F, slow, 0.016F);
        assertEquals(0.09F, cut, 0.011F);

        swing(player, brute, 4.0F);
        MobEffectInstance cold = brute.m_21124_(ModEffects.PRIMORDIAL_COLD.get());
        assertEquals(TimeDilation.DURATION_TICKS, cold.m_19557_());
        assertEquals(1, item.getExperience(bracer));

        // Its heals are cut: 3 brings back only 3 x (1 - cut).
        brute.m_5634_(3.0F);
        // The swing left 16, so for example a cut of 0.09 heals 3 × 0.91 = 2.73.
        assertEquals(16.0F + 3.0F * (1 - cut), brute.m_21223_(), 1e-4);

        tick(2);
        SlowClock clock = TimeDilation.clientSlows().get(brute.m_19879_());
        // The client clock runs at 1 − slow, for example 0.715 for a slow of 0.285.
        assertEquals(1 - slow, clock.rate(), 1e-6);
        assertTrue(RimeGiantBracerClientState.running(player.m_20148_(), game.client().f_91073_.m_46467_()));

        // It lives only 1 - slow of the server's ticks.
        int age = brute.f_19797_;
        tick(40);
        // For example, 40 × 0.715 ≈ 28.6 of the brute's own ticks, within one.
        assertEquals(40 * (1 - slow), brute.f_19797_ - age, 1.0);

        // The slow runs out DURATION_TICKS after the hit, and the cold goes with it.
        tick(TimeDilation.DURATION_TICKS - 42);
        assertFalse(TimeDilation.isSlowed(brute));
        assertNull(brute.m_21124_(ModEffects.PRIMORDIAL_COLD.get()));
        tick(2);
        // The client drops the clock after the next sync.
        assertNull(TimeDilation.clientSlows().get(brute.m_19879_()));
        age = brute.f_19797_;
        tick(10);
        // Back at full rate, the brute ages 10 ticks in 10.
        assertEquals(10, brute.f_19797_ - age);
    }

    @Test
    void j27_belowLevelFiveHealsRunFullAndTakingTheColdAwayEndsTheSlow() {
        ServerPlayer player = game.player();
        TestKit.Foe brute = TestKit.foe(game.level(), 2.5, 0.5);
        RimeGiantBracerItem item = (RimeGiantBracerItem) ModItems.RIME_GIANT_BRACER.get();
        // One level below RIMED_WOUNDS_LEVEL the slow still applies, but heals are not cut.
        wear(player, "hands", item, RimeGiantBracerItem.RIMED_WOUNDS_LEVEL - 1);

        swing(player, brute, 4.0F);
        assertTrue(TimeDilation.isSlowed(brute));
        brute.m_5634_(3.0F);
        // 16 + 3 = 19, the full heal.
        assertEquals(19.0F, brute.m_21223_(), 1e-4);

        // Removing the effect directly ends the slow at once, without waiting for the duration.
        brute.m_21195_(ModEffects.PRIMORDIAL_COLD.get());
        assertFalse(TimeDilation.isSlowed(brute));
        tick(2);
        assertNull(TimeDilation.clientSlows().get(brute.m_19879_()));
    }
}
