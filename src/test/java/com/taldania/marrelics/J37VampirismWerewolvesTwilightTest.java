/*
 * Checks three optional-mod bridges, each inside TestKit.withMods with one mod id: the chalice
 * refusing a non-vampire and then feeding a level-1 vampire, the chalice and Sunpiercer pools
 * joining some loot tables and not others, and the vertebra's hunt form following the werewolf
 * form. The loot helper posts a load event on an empty table and rolls whatever the mod's
 * listeners added to it. Each test changes shared state (config values, the vampire level, the
 * werewolf form, the vertebra's access field) and puts it back in a finally block, because the
 * game and its player outlive a single test.
 */
package com.taldania.marrelics;

import static com.taldania.marrelics.TestKit.stat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldania.marrelics.compat.TwilightForestCompat;
import com.taldania.marrelics.compat.VampirismChaliceCompat;
import com.taldania.marrelics.compat.WerewolvesLastPackCompat;
import com.taldania.marrelics.config.ModConfig;
import com.taldania.marrelics.items.InexhaustibleChaliceItem;
import com.taldania.marrelics.items.LastPackVertebraItem;
import com.taldania.marrelics.items.LastPackVertebraItem.HuntForm;
import com.taldania.marrelics.registry.ModEffects;
import com.taldania.marrelics.registry.ModItems;
import com.taldania.marrelics.registry.ModSounds;

import de.teamlapen.vampirism.entity.player.vampire.VampirePlayer;
import de.teamlapen.werewolves.api.entities.werewolf.WerewolfForm;
import de.teamlapen.werewolves.entities.player.werewolf.WerewolfPlayer;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.LootTableLoadEvent;
import org.junit.jupiter.api.Test;

/**
 * J37: with Vampirism a vampire drinks from the full chalice (Blood Wrath from level 5) and the
 * chalice joins vampire chests; with Werewolves the vertebra's hunt forms come from the werewolf's
 * form (the vertebra itself stays held back); with Twilight Forest the Sunpiercer joins boss chests.
 */
class J37VampirismWerewolvesTwilightTest extends ModTestBase {

    /**
     * Static, so each compat init runs at most once per test JVM even though JUnit builds a new
     * instance for each test method; a repeated run of the test skips the init.
     */
    private static boolean vampirism;
    private static boolean twilight;

    @Test
    void j37_vampireDrinksTheChaliceAndItJoinsVampireChests() {
        // The chalice and loot checks run only inside withMods with the "vampirism" id, so the
        // compat init and the Vampirism player data are used only there.
        TestKit.withMods(() -> {
            if (!vampirism) {
                vampirism = true;
                VampirismChaliceCompat.init();
            }
            ServerPlayer player = game.player();
            InexhaustibleChaliceItem item = (InexhaustibleChaliceItem) ModItems.INEXHAUSTIBLE_CHALICE.get();
            ItemStack chalice = TestKit.relic(item, 5);
            // A level-5 chalice with fixed stats, so the values checked below follow from these
            // numbers: 30 for the cooldown, 2 and 12 for the wrath.
            stat(chalice, InexhaustibleChaliceItem.ABILITY_BLOOD_FEAST, "blood_amount", 3.0D);
            stat(chalice, InexhaustibleChaliceItem.ABILITY_BLOOD_FEAST, "cooldown", 30.0D);
            stat(chalice, InexhaustibleChaliceItem.ABILITY_BLOOD_WRATH, "wrath_level", 2.0D);
            stat(chalice, InexhaustibleChaliceItem.ABILITY_BLOOD_WRATH, "duration", 12.0D);
            player.m_8061_(EquipmentSlot.MAINHAND, chalice);
            tick(1); // the inventory tick fills a fresh chalice

            // Not a vampire: refused with a message, the chalice stays full.
            assertEquals(InteractionResult.FAIL, item.m_7203_(game.level(), player, InteractionHand.MAIN_HAND).m_19089_());
            // The refusal shows exactly one message key and leaves the chalice full, so a failed
            // drink uses nothing.
            assertEquals(List.of("message.marrelics.inexhaustible_chalice.not_vampire"), TestKit.messageKeys(player));
            assertTrue(InexhaustibleChaliceItem.isFull(chalice));

            VampirePlayer vampire = VampirePlayer.get(player);
            // Level 1 is enough to drink; the finally sets the level back to 0 so later tests that
            // share this player see a non-vampire again.
            vampire.setLevel(1);
            try {
                // Experience is read before the drink so the gain can be compared afterwards.
                int xp = item.getExperience(chalice);
                assertEquals(InteractionResult.SUCCESS, item.m_7203_(game.level(), player, InteractionHand.MAIN_HAND).m_19089_());
                assertEquals(6, vampire.getBloodLevel());
                assertFalse(InexhaustibleChaliceItem.isFull(chalice));
                // 600 is the cooldown stat of 30 seconds at 20 ticks a second, added to the
                // level's current time when the chalice is emptied.
                assertEquals(game.level().m_46467_() + 600, chalice.m_41783_().m_128454_("chalice_refill_time"));
                // CustomModelData 1 is what the emptied chalice carries, after it was full before
                // the drink.
                assertEquals(1, chalice.m_41783_().m_128451_("CustomModelData"));
                assertTrue(game.level().sounds().stream().anyMatch(s -> s.sound() == ModSounds.CHALICE_GULP.get()));
                MobEffectInstance wrath = player.m_21124_(ModEffects.BLOOD_WRATH.get());
                // 240 is the 12-second duration stat in ticks, and the amplifier 1 is wrath level
                // 2 counted from zero.
                assertEquals(240, wrath.m_19557_());
                assertEquals(1, wrath.m_19564_());
                // The blood drunk is passed to the chalice as experience.
                assertTrue(item.getExperience(chalice) > xp || item.getLevel(chalice) > 5);
            } finally {
                vampire.setLevel(0);
            }

            // A chance of 1.0 makes the added pool always yield its item, so a single roll is
            // deterministic; the finally puts the base chance back.
            ModConfig.CHALICE_LOOT_CHANCE.set(1.0D);
            try {
                assertEquals(List.of(ModItems.INEXHAUSTIBLE_CHALICE.get()), loot("vampirism:chests/crypt", "marrelics_inexhaustible_chalice"));
                // A Vampirism table other than the crypt gets no chalice pool, so the helper
                // returns an empty list without rolling.
                assertEquals(List.of(), loot("vampirism:chests/other", "marrelics_inexhaustible_chalice"));
            } finally {
                ModConfig.CHALICE_LOOT_CHANCE.set(ModConfig.BASE_RELIC_LOOT_CHANCE);
            }
        }, "vampirism");
    }

    @Test
    void j37_sunpiercerJoinsTwilightBossChestsWhileLootIsOn() {
        TestKit.withMods(() -> {
            if (!twilight) {
                twilight = true;
                TwilightForestCompat.init();
            }
            // Same pattern as the chalice: the chance is forced to 1.0 and restored, together with
            // the global switch, in the finally.
            ModConfig.SUNPIERCER_LOOT_CHANCE.set(1.0D);
            try {
                List<Object> sunpiercer = List.of(ModItems.SUNPIERCER.get());
                assertEquals(sunpiercer, loot("twilightforest:structures/hydra/hydra_reward", "marrelics_sunpiercer"));
                // Both the hydra reward and the boss vault tables get the Sunpiercer pool.
                assertEquals(sunpiercer, loot("twilightforest:structures/new_place/boss_vault", "marrelics_sunpiercer"));
                // A non-boss table of the same mod gets none.
                assertEquals(List.of(), loot("twilightforest:structures/stronghold/common", "marrelics_sunpiercer"));
                // The same path under the minecraft namespace gets nothing, so the match includes
                // the namespace.
                assertEquals(List.of(), loot("minecraft:chests/hydra_reward", "marrelics_sunpiercer"));
                // With relic loot switched off globally, even a matching boss table stays empty
                // despite the per-item chance of 1.0.
                ModConfig.ENABLE_RELIC_LOOT.set(false);
                assertEquals(List.of(), loot("twilightforest:structures/hydra/hydra_reward", "marrelics_sunpiercer"));
            } finally {
                ModConfig.ENABLE_RELIC_LOOT.set(true);
                ModConfig.SUNPIERCER_LOOT_CHANCE.set(ModConfig.BASE_RELIC_LOOT_CHANCE);
            }
        }, "twilightforest");
    }

    @Test
    void j37_heldBackVertebraTakesItsFormsFromWerewolves() {
        ServerPlayer player = game.player();
        // Before the Werewolves compat is set up, the vertebra reports MOD_MISSING for this
        // player.
        assertSame(HuntForm.MOD_MISSING, LastPackVertebraItem.getHuntForm(player));

        TestKit.withMods(() -> {
            try {
                // Not guarded by a static flag like the others: the finally clears the access
                // field again, so every run sets the compat up afresh.
                WerewolvesLastPackCompat.init();
                WerewolfPlayer wolf = WerewolfPlayer.getOptEx(player).orElseThrow();
                // A werewolf player with no form set counts as UNTRANSFORMED; each setForm below
                // maps one form: HUMAN to PARTIAL, SURVIVALIST to SURVIVALIST, BEAST4L to BEAST.
                assertSame(HuntForm.UNTRANSFORMED, LastPackVertebraItem.getHuntForm(player));
                wolf.setForm(WerewolfForm.HUMAN);
                assertSame(HuntForm.PARTIAL, LastPackVertebraItem.getHuntForm(player));
                wolf.setForm(WerewolfForm.SURVIVALIST);
                assertSame(HuntForm.SURVIVALIST, LastPackVertebraItem.getHuntForm(player));
                wolf.setForm(WerewolfForm.BEAST4L);
                assertSame(HuntForm.BEAST, LastPackVertebraItem.getHuntForm(player));

                // Bleeding is Werewolves' own effect, at least one tick long.
                TestKit.Foe grunt = TestKit.foe(game.level(), 2.5, 0.5);
                // A duration of 0 is raised to the one-tick minimum, which the next line reads
                // back.
                LastPackVertebraItem.applyBleeding(grunt, 0);
                assertEquals(1, grunt.m_21124_(de.teamlapen.werewolves.core.ModEffects.BLEEDING.get()).m_19557_());
            } finally {
                // As before the compat was set up: the JVM and the player's UUID are shared.
                LastPackVertebraItem.werewolfAccess = null;
                // ifPresent, so the form reset is skipped when the player has no werewolf data.
                WerewolfPlayer.getOptEx(player).ifPresent(wolf -> wolf.setForm(null));
            }
        }, "werewolves");
    }

    /** The items the named pool adds to a fresh table of that id, rolled once. */
    private List<Object> loot(String tableId, String pool) {
        ResourceLocation id = new ResourceLocation(tableId);
        LootTable table = new LootTable();
        // Posting the load event on an empty table lets the listeners add their pools for this id,
        // so the table holds only what they put in.
        MinecraftForge.EVENT_BUS.post(new LootTableLoadEvent(id, table));
        // If the named pool is absent the table is not rolled, so an empty result means the pool
        // was never added.
        if (table.pools().stream().noneMatch(p -> pool.equals(p.getName()))) return List.of();
        // One roll, with each stack reduced to its item so the result compares by equals with
        // List.of(item).
        return table.roll(new LootContext(game.level(), id, Vec3.f_82478_)).stream()
                .map(stack -> (Object) stack.m_41720_()).toList();
    }
}
