/*
 * Exercises the Demonic Crown's /doom self and /doom clear commands, its doom pulses, and Scorched
 * Earth. crown(level) builds a relic stack with fixed stats so the damage is predictable. game.run
 * returns 1 when a command succeeds and 0 when it is refused, and TestKit.lastKey reads the
 * message key of the refusal. Server-side state is checked in the player's persistent data and in
 * DOOMED_ENTITIES. Client states are checked only after a further tick or two. The Iron's
 * Spellbooks test resets the loaded flag in finally.
 */
package com.taldania.marrelics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldania.marrelics.client.DoomClientState;
import com.taldania.marrelics.client.DoomSigilClientState;
import com.taldania.marrelics.client.ScorchedEarthClientState;
import com.taldania.marrelics.event.DemonicCrownEventHandler;
import com.taldania.marrelics.registry.ModDamageTypeTags;
import com.taldania.marrelics.registry.ModItems;

import io.redspace.ironsspellbooks.api.magic.MagicData;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.CombatTracker;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;
import org.junit.jupiter.api.Test;

/** J07: /doom self and /doom clear, doom pulses and guaranteed death, the doomed lock state, Scorched Earth. */
class J07DemonicCrownTest extends ModTestBase {

    private ItemStack crown(int level) {
        ItemStack stack = TestKit.relic(ModItems.DEMONIC_CROWN.get(), level);
        // With these stats each pulse deals 0.05 × 20 + 1 = 2.
        TestKit.stat(stack, "doom", "percent_damage", 5.0D); // 5 % of 20 max health + 1 = 2 a pulse
        TestKit.stat(stack, "doom", "flat_damage", 1.0D);
        TestKit.stat(stack, "doom", "mana_cost", 50.0D);
        TestKit.stat(stack, "scorched_earth", "damage", 2.0D);
        TestKit.stat(stack, "scorched_earth", "radius", 4.0D);
        return stack;
    }

    @Test
    void j07_doomSelfPulsesEachSecondUntilItExpiresAndNeedsTheCrown() {
        Player player = game.player();
        CompoundTag data = player.getPersistentData();
        // Without a crown in the head slot the command is refused, returns 0 and leaves no doomed
        // tag.
        assertEquals(0, game.run("doom self 2"));
        assertEquals("commands.marrelics.doom.no_crown", TestKit.lastKey(player));
        assertFalse(data.m_128441_("doomed"));

        TestKit.equip(player, "head", crown(1));
        // "doom self 2" stores a ready-made damage per pulse of 2 and a counter of 2 pulses.
        assertEquals(1, game.run("doom self 2"));
        assertEquals(2.0F, data.m_128457_("doom_damage_per_pulse"), 1.0E-4F);
        assertEquals(2, data.m_128451_("doom_pulses_remaining"));
        // 20 health outlasts two pulses of 2 (20 − 4 = 16), so the guaranteed-death flag stays
        // off.
        assertFalse(data.m_128471_("doom_guaranteed_death"));
        assertNotEquals(0L, data.m_128454_("doom_session"));
        // The session id is non-zero and the owner session matches it.
        assertEquals(data.m_128454_("doom_session"), data.m_128454_("doom_owner_session"));
        assertTrue(DemonicCrownEventHandler.DOOMED_ENTITIES.contains(player.m_20148_()));

        // After 20 ticks one pulse has landed: 20 − 2 = 18. The last combat entry's damage type
        // carries the DOOM tag.
        tick(20);
        assertEquals(18.0F, player.m_21223_(), 1.0E-4F);
        List<CombatTracker.Entry> hits = player.m_21231_().entries();
        assertTrue(hits.get(hits.size() - 1).source().m_276093_(ModDamageTypeTags.DOOM));
        assertTrue(DoomClientState.isLocalPlayerDoomed());
        // The sigil list is looked up with the level's current game time.
        tick(2);
        assertTrue(DoomSigilClientState.activeSigils(game.level().m_46467_()).stream()
                .anyMatch(sigil -> sigil.entityId() == player.m_19879_()));

        // At 40 ticks the second pulse gives 18 − 2 = 16. The sentence is then gone from both the
        // persistent data and DOOMED_ENTITIES.
        tick(18); // the second and last pulse, then the sentence lapses
        assertEquals(16.0F, player.m_21223_(), 1.0E-4F);
        assertFalse(data.m_128441_("doomed") || data.m_128441_("doom_pulses_remaining"));
        assertFalse(DemonicCrownEventHandler.DOOMED_ENTITIES.contains(player.m_20148_()));
        tick(2);
        assertFalse(DoomClientState.isLocalPlayerDoomed());
    }

    @Test
    void j07_doomClearLiftsTheSentenceAndRefusesWhenNotDoomed() {
        Player player = game.player();
        // When the player is not doomed, clear is refused with the not_doomed key.
        assertEquals(0, game.run("doom clear"));
        assertEquals("commands.marrelics.doom.not_doomed", TestKit.lastKey(player));

        TestKit.equip(player, "head", crown(1));
        game.run("doom self 3");
        // Clearing removes the end time and the set entry. During the 60 ticks after, no pulse
        // lands and health stays 20.
        assertEquals(1, game.run("doom clear"));
        assertFalse(player.getPersistentData().m_128441_("doom_end_time"));
        assertFalse(DemonicCrownEventHandler.DOOMED_ENTITIES.contains(player.m_20148_()));
        tick(60);
        assertEquals(20.0F, player.m_21223_());
    }

    @Test
    void j07_aLethalSentenceIsGuaranteedAndEndsInDeath() {
        TestKit.equip(game.player(), "head", crown(1));
        // At 3 health the first pulse leaves 3 − 2 = 1 and the second is lethal, so the flag is
        // set as soon as the sentence starts.
        game.player().m_21153_(3.0F);
        game.run("doom self 2");
        assertTrue(game.player().getPersistentData().m_128471_("doom_guaranteed_death"));
        tick(20);
        assertEquals(1.0F, game.player().m_21223_(), 1.0E-4F);
        tick(20);
        assertTrue(game.player().m_21224_());
        assertFalse(DemonicCrownEventHandler.DOOMED_ENTITIES.contains(game.player().m_20148_()));
    }

    @Test
    void j07_withIronsSpellbooksDoomCostsManaAndIsRefusedWhenShort() {
        TestKit.equip(game.player(), "head", crown(1));
        MagicData mana = MagicData.getPlayerMagicData(game.player());
        // Doom costs mana only while this mod is marked loaded.
        ModList.get().setLoaded("irons_spellbooks", true);
        try {
            // 30 mana is below the cost of 50, so the command is refused and the mana is left at
            // 30.
            mana.addMana(30.0F);
            assertEquals(0, game.run("doom self 3"));
            assertEquals("message.marrelics.demonic_crown.no_mana", TestKit.lastKey(game.player()));
            assertEquals(30.0F, mana.getMana());
            // 30 + 40 = 70 covers the cost, leaving 70 − 50 = 20.
            mana.addMana(40.0F);
            assertEquals(1, game.run("doom self 3"));
            assertEquals(20.0F, mana.getMana());
        } finally {
            ModList.get().setLoaded("irons_spellbooks", false);
        }
    }

    @Test
    void j07_scorchedEarthBurnsEnemiesInTheFieldEachSecond() {
        TestKit.Foe foe = TestKit.foe(game.level(), 0.5D, 3.5D);
        TestKit.equip(game.player(), "head", crown(5));
        TestKit.cast(game.player(), ModItems.DEMONIC_CROWN.get(), "scorched_earth");
        // The field is checked after two ticks, and the foe is checked 20 ticks after the cast.
        tick(2);
        assertNotNull(ScorchedEarthClientState.field(game.player().m_19879_()));
        tick(18);
        // One burn of 2 in the first second: 20 − 2 = 18.
        assertEquals(18.0F, foe.m_21223_(), 1.0E-4F);
        assertTrue(foe.m_6060_());
    }
}
