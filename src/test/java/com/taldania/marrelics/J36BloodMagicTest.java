package com.taldania.marrelics;

import static com.taldania.marrelics.TestKit.cast;
import static com.taldania.marrelics.TestKit.stat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldania.marrelics.client.CrimsonZoneClientState;
import com.taldania.marrelics.compat.BloodMagicCompat;
import com.taldania.marrelics.event.BloodShieldEventHandler;
import com.taldania.marrelics.items.BloodGrimoireItem;
import com.taldania.marrelics.items.ShieldRingItem;
import com.taldania.marrelics.registry.ModItems;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import wayoftime.bloodmagic.core.data.SoulNetwork;
import wayoftime.bloodmagic.util.helper.NetworkHelper;

/**
 * J36: with Blood Magic loaded, the Blood Shield Ring pays absorbed damage in LP and Devour refills
 * it, the Blood Rapier's bonus grows with LP, and (with Iron's Spells too) the grimoire turns LP
 * into mana and Crimson Convergence burns foes for its LP price.
 */
class J36BloodMagicTest extends ModTestBase {

    /**
     * Static so BloodMagicCompat.init runs once per JVM, even though JUnit makes a new instance
     * per test.
     */
    private static boolean initialized;

    @BeforeAll
    static void manaAttribute() {
        // Max mana is resolved before any player is made, which the grimoire's mana conversion
        // relies on.
        AttributeRegistry.MAX_MANA.get();
    }

    /** As MARRelicsMod's common setup does when "bloodmagic" is loaded: once per JVM. */
    private static void init() {
        if (initialized) return;
        initialized = true;
        BloodMagicCompat.init();
    }

    /**
     * Sets the player's LP to an exact value and returns the network so later reads see changes.
     */
    private SoulNetwork lp(int essence) {
        SoulNetwork network = NetworkHelper.getSoulNetwork(game.player());
        network.setCurrentEssence(essence);
        return network;
    }

    @Test
    void j36_shieldPaysAbsorbedDamageInLpAndDevourRefillsIt() {
        TestKit.withMods(() -> {
            init();
            ServerPlayer player = game.player();
            ItemStack ring = TestKit.relic(ModItems.BLOOD_SHIELD_RING.get(), 5);
            // An absorption of 50 takes half of each blow, and every absorbed point costs 40 LP.
            stat(ring, ShieldRingItem.ABILITY_BLOOD_SHIELD, "absorption", 50.0D);
            stat(ring, ShieldRingItem.ABILITY_BLOOD_SHIELD, "lp_cost", 40.0D);
            TestKit.equip(player, "ring", ring);
            cast(player, ModItems.BLOOD_SHIELD_RING.get(), ShieldRingItem.ABILITY_BLOOD_SHIELD);
            assertTrue(BloodShieldEventHandler.isUp(player));
            TestKit.Foe grunt = TestKit.foe(game.level(), 1.5, 0.5);

            // Half of a 10-point blow at 40 LP a point: 200 LP.
            SoulNetwork network = lp(1000);
            TestKit.hit(grunt, player, 10.0F);
            // 5 points absorbed and 5 taken: 20 - 5 = 15 health, and 5 × 40 = 200 LP, leaving 800.
            assertEquals(15.0F, player.m_21223_(), 1e-4F);
            assertEquals(800, network.getCurrentEssence());

            // 100 LP buys only 2.5 points; the network is emptied.
            network.setCurrentEssence(100);
            TestKit.hit(grunt, player, 10.0F);
            // 100 / 40 = 2.5 points absorbed, so 7.5 of the 10 land: 15 - 7.5 = 7.5 health.
            assertEquals(7.5F, player.m_21223_(), 1e-4F);
            assertEquals(0, network.getCurrentEssence());

            // Devour: a kill of 20 max health pays its rolled share (0.4 to 0.6) of it: 8 to 12 LP.
            TestKit.swing(player, grunt, 100.0F);
            int devoured = network.getCurrentEssence();
            assertTrue(devoured >= 8 && devoured <= 12, devoured + " LP");

            // A graze whose price truncates to 0 LP is absorbed for free.
            TestKit.hit(grunt, player, 0.02F);
            // 0.02 × 50 % = 0.01 points, × 40 = 0.4 LP, which truncates to 0, so the LP stays at
            // the Devour amount.
            assertEquals(devoured, network.getCurrentEssence());
        }, "bloodmagic");
    }

    @Test
    void j36_rapierBonusGrowsWithLpUpToItsCap() {
        TestKit.withMods(() -> {
            init();
            ServerPlayer player = game.player();
            ItemStack rapier = TestKit.relic(ModItems.BLOOD_RAPIER.get(), 1);
            stat(rapier, "blood_price", "lp_per_damage", 100.0D);
            stat(rapier, "blood_price", "max_bonus", 5.0D);
            player.m_8061_(EquipmentSlot.MAINHAND, rapier);
            TestKit.Foe grunt = TestKit.foe(game.level(), 1.5, 0.5);

            lp(300);
            TestKit.swing(player, grunt, 4.0F);
            // The rapier caches the player's LP in the held stack's tag under "CachedPlayerLP".
            assertEquals(300, player.m_21205_().m_41783_().m_128451_("CachedPlayerLP"));
            // 300 LP / 100 per damage gives a bonus of 3, so the swing does 4 + 3 = 7.
            assertEquals(20.0F - 7.0F, grunt.m_21223_(), 1e-4F);

            lp(1000); // 10 bonus, capped at 5
            TestKit.swing(player, grunt, 4.0F);
            // 1000 LP would give a bonus of 10, but it is capped at 5: 4 + 5 = 9 taken from the 13
            // left.
            assertEquals(13.0F - 9.0F, grunt.m_21223_(), 1e-4F);
        }, "bloodmagic");
    }

    @Test
    void j36_grimoireTurnsLpIntoManaAndConvergenceBurnsFoes() {
        TestKit.withMods(() -> {
            init();
            ServerPlayer player = game.player();
            ItemStack grimoire = TestKit.relic(ModItems.BLOODGRIMOIRE.get(), 1);
            stat(grimoire, "blood_school", "lp_conversion", 40.0D);
            stat(grimoire, "crimson_convergence", "lp_cost", 500.0D);
            stat(grimoire, "crimson_convergence", "damage_percent", 10.0D);
            stat(grimoire, "crimson_convergence", "duration", 2.0D);
            stat(grimoire, "crimson_convergence", "radius", 6.0D);
            stat(grimoire, "crimson_convergence", "cooldown", 0.0D);
            TestKit.equip(player, "charm", grimoire);
            MagicData mana = MagicData.getPlayerMagicData(player);
            mana.addMana(50.0F);

            // Every 10 ticks: 20 % of 100 max mana, at 40 LP each.
            SoulNetwork network = lp(1000);
            tick(10);
            // 20 % of 100 max mana is 20, taking 50 to 70. That costs 20 × 40 = 800 LP, leaving
            // 200.
            assertEquals(70.0F, mana.getMana(), 1e-4F);
            assertEquals(200, network.getCurrentEssence());

            // 70 + 30 fills the bar at 100, so the conversion draws no LP while the zone is
            // tested.
            mana.addMana(30.0F); // full: no more LP is drawn
            network.setCurrentEssence(1000);
            TestKit.Foe grunt = TestKit.foe(game.level(), 2.5, 0.5);
            cast(player, ModItems.BLOODGRIMOIRE.get(), BloodGrimoireItem.ABILITY_CONVERGENCE);
            assertTrue(player.getPersistentData().m_128471_("grimoireactive"));
            tick(20);
            // The price is paid once, the zone reaches the client, a pulse takes 10 % and withers.
            assertEquals(500, network.getCurrentEssence());
            assertEquals(1, CrimsonZoneClientState.activeZones(game.level().m_46467_()).size());
            // 10 % of the grunt's 20 max health is 2 per pulse.
            assertEquals(2.0F, grunt.m_21231_().entries().get(0).damage(), 1e-4F);
            assertTrue(grunt.m_21023_(MobEffects.f_19615_));

            // The duration of 2 s is 40 ticks; after 20 + 30 ticks the zone has ended.
            tick(30);
            assertFalse(player.getPersistentData().m_128471_("grimoireactive"));
            assertTrue(TestKit.messageKeys(player).contains("message.marrelics.bloodgrimoire.convergence_ended"));
            // Ending the zone charges nothing further.
            assertEquals(500, network.getCurrentEssence());

            // Short of the price: the zone ends on its first tick and nothing is charged.
            network.setCurrentEssence(400);
            cast(player, ModItems.BLOODGRIMOIRE.get(), BloodGrimoireItem.ABILITY_CONVERGENCE);
            tick(1);
            assertFalse(player.getPersistentData().m_128471_("grimoireactive"));
            assertTrue(TestKit.messageKeys(player).contains("message.marrelics.bloodgrimoire.no_lp"));
            // 400 LP is below the 500 price, so nothing is deducted.
            assertEquals(400, network.getCurrentEssence());
        }, "bloodmagic", "irons_spellbooks");
    }
}
