/*
 * Tests the MOBS_TARGET_SUMMONS switch. With it on, a hostile brute placed 6 blocks from an
 * illusion picks the illusion within 100 ticks. A blow from a foe marked by ShadowMarker turns the
 * brute from the player and holds it there when m_6710_ sets the player again. With it off, the
 * brute targets nothing after 100 ticks, keeps the player after the blow and gets no
 * "marrelics:taunted_until" tag.
 */
package com.taldania.marrelics;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.taldania.marrelics.config.ModConfig;
import com.taldania.marrelics.entity.IllusionEntity;
import com.taldania.marrelics.entity.shadow.ShadowMarker;
import com.taldania.marrelics.registry.ModEntities;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;

/** J33: with the config on, hostile mobs hunt illusions and shadows, and a summon's blow taunts them; off, neither. */
class J33MobsTargetSummonsTest extends ModTestBase {

    @Test
    void j33_mobsHuntIllusionsAndShadowBlowsTauntThem() {
        ServerPlayer player = game.player();
        IllusionEntity illusion = illusion(player);
        Mob brute = brute();
        // Polls one tick at a time, up to 100, and stops once the illusion is the target; the
        // assert below fails if that never happens.
        for (int i = 0; i < 100 && brute.m_5448_() != illusion; i++) tick(1);
        assertSame(illusion, brute.m_5448_());

        // Turned on the player, the brute is taunted back by a shadow's blow and kept on it.
        brute.m_6710_(player);
        Mob shadow = shadow(player);
        TestKit.hit(shadow, brute, 1.0F);
        assertSame(shadow, brute.m_5448_());
        // Setting the player again shows that the taunt holds, not just that the blow switched
        // targets.
        brute.m_6710_(player);
        assertSame(shadow, brute.m_5448_());
    }

    @Test
    void j33_withTheConfigOffSummonsAreIgnored() {
        // The config value is static state shared by every test, so the finally block sets it back
        // to true for later tests.
        ModConfig.MOBS_TARGET_SUMMONS.set(false);
        try {
            ServerPlayer player = game.player();
            illusion(player);
            Mob brute = brute();
            tick(100);
            assertNull(brute.m_5448_());

            brute.m_6710_(player);
            TestKit.hit(shadow(player), brute, 1.0F);
            assertSame(player, brute.m_5448_());
            // With the switch off, the blow must leave no taunt record at all, not only leave the
            // target unchanged.
            assertFalse(brute.getPersistentData().m_128441_("marrelics:taunted_until"));
        } finally {
            ModConfig.MOBS_TARGET_SUMMONS.set(true);
        }
    }

    private IllusionEntity illusion(ServerPlayer owner) {
        IllusionEntity illusion = ModEntities.ILLUSION.get().m_20615_(game.level());
        illusion.m_6034_(4.5, 0, 0.5);
        illusion.setup(owner, 1.0F, 1.0F);
        game.level().m_7967_(illusion);
        return illusion;
    }

    /** A mob that hunts on sight: hostile, not neutral. */
    private Mob brute() {
        return TestKit.foe(game.level(), 10.5, 0.5);
    }

    private Mob shadow(ServerPlayer owner) {
        Mob shadow = TestKit.foe(game.level(), 8.5, 2.5);
        // The mark ties this ordinary foe to the owner's UUID, which makes its blows count as a
        // summon's.
        ShadowMarker.mark(shadow, owner.m_20148_(), 600, 0, 0.5F, 0.0F);
        return shadow;
    }
}
