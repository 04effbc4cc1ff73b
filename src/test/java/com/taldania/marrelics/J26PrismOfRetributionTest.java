/*
 * Checks both Prism of Retribution abilities with the prism worn in the necklace slot. Facets of
 * Wrath splits a blow on the wearer: the wearer takes the unabsorbed share, and the attacker takes
 * the absorbed share reduced with distance. A blow on the wearer's IllusionEntity is reflected
 * around the illusion instead. Solitary Verdict adds flat bonus damage to the wearer's swing only
 * when no other creature stands within 4 blocks of the target. Both tests also read
 * PrismVisualClientState, where type 0 marks a reflection and type 1 marks a verdict.
 */
package com.taldania.marrelics;

import static com.taldania.marrelics.TestKit.hit;
import static com.taldania.marrelics.TestKit.swing;
import static com.taldania.marrelics.TestKit.wear;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldania.marrelics.client.PrismVisualClientState;
import com.taldania.marrelics.entity.IllusionEntity;
import com.taldania.marrelics.items.PrismOfRetributionItem;
import com.taldania.marrelics.registry.ModEntities;
import com.taldania.marrelics.registry.ModItems;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** J26: the Prism absorbs part of each hit on its wearer and reflects it; lone targets take a bonus. */
class J26PrismOfRetributionTest extends ModTestBase {

    @Test
    void j26_absorbsPartOfTheHitAndReflectsItOnTheAttacker() {
        ServerPlayer player = game.player();
        TestKit.Foe brute = TestKit.foe(game.level(), 4.5, 0.5);
        PrismOfRetributionItem item = (PrismOfRetributionItem) ModItems.PRISM_OF_RETRIBUTION.get();
        ItemStack prism = wear(player, "necklace", item, 0);
        item.setAbilityPoints(prism, PrismOfRetributionItem.ABILITY_FACETS_OF_WRATH, 5);
        double percent = PrismOfRetributionItem.getAbsorbPercent(prism);
        // With 5 points the absorb percent falls between 12 and 17.
        assertEquals(14.5, percent, 2.5);

        hit(brute, player, 10.0F);
        // For example, at 15 % the wearer takes 8.5 of the 10 and is left with 11.5.
        assertEquals(20.0 - 10.0 * (1 - percent / 100), player.m_21223_(), 1e-4);
        // Reflected: percent of the blow, less 0.9 x 4/8 for the 4 blocks between them.
        double reflected = 10.0 * percent / 100 * (1 - 4.0 / 8.0 * 0.9);
        assertEquals(20.0 - reflected, brute.m_21223_(), 1e-4);
        // The reflection earns one experience.
        assertEquals(1, item.getExperience(prism));

        // A blow on the wearer's illusion 12 blocks off is reflected on the foes around the illusion.
        IllusionEntity illusion = ModEntities.ILLUSION.get().m_20615_(game.level());
        illusion.setup(player, 1.0F, 1.0F);
        // The illusion is placed 12 blocks from the player, with the far foe 2 blocks beyond it.
        illusion.m_6034_(12.5, 0.0, 0.5);
        game.level().m_7967_(illusion);
        TestKit.Foe far = TestKit.foe(game.level(), 14.5, 0.5);
        hit(far, illusion, 10.0F);
        // This only checks that some reflected damage reached the foe near the illusion.
        assertTrue(far.m_21223_() < 20.0F);

        tick(2);
        List<PrismVisualClientState.Effect> effects = PrismVisualClientState.activeEffects(game.client().f_91073_.m_46467_());
        assertTrue(effects.stream().anyMatch(e -> e.type() == 0 && e.sourceId() == player.m_19879_()));
    }

    @Test
    void j26_solitaryVerdictAddsItsBonusOnlyWhenTheTargetStandsAlone() {
        ServerPlayer player = game.player();
        TestKit.Foe lone = TestKit.foe(game.level(), 2.5, 0.5);
        PrismOfRetributionItem item = (PrismOfRetributionItem) ModItems.PRISM_OF_RETRIBUTION.get();
        ItemStack prism = wear(player, "necklace", item, 0);
        item.setAbilityPoints(prism, PrismOfRetributionItem.ABILITY_SOLITARY_VERDICT, 10);
        double bonus = PrismOfRetributionItem.getBonusDamage(prism);
        // With 10 points the bonus falls between 5 and 7.
        assertEquals(6.0, bonus, 1.0);

        swing(player, lone, 4.0F);
        // The lone target takes the swing's 4 plus the bonus.
        assertEquals(20.0 - 4.0 - bonus, lone.m_21223_(), 1e-4);
        tick(2);
        assertTrue(PrismVisualClientState.activeEffects(game.client().f_91073_.m_46467_()).stream()
                .anyMatch(e -> e.type() == 1 && e.sourceId() == player.m_19879_()));

        // A second creature within 4 blocks of the target: no verdict.
        TestKit.Foe near = TestKit.foe(game.level(), 5.5, 0.5);
        swing(player, near, 4.0F);
        // Only the plain 4 lands: 20 − 4 = 16.
        assertEquals(16.0F, near.m_21223_(), 1e-4);
    }
}
