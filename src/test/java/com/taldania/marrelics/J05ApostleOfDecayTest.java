package com.taldania.marrelics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldania.marrelics.client.ApostleOfDecayClientState;
import com.taldania.marrelics.items.ApostleOfDecayItem;
import com.taldania.marrelics.registry.ModItems;

import java.util.UUID;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.ModList;
import org.junit.jupiter.api.Test;

/** J05: the Apostle of Decay's toggle and aura sync, decay aura, Hex Rot and Communion (no Iron's Spellbooks). */
class J05ApostleOfDecayTest extends ModTestBase {
    /** A creature the player owns, as summons and pets are. */
    static final class Summon extends PathfinderMob implements OwnableEntity {
        /**
         * The owner is null until set, which leaves the creature unowned.
         */
        UUID owner;

        @SuppressWarnings("unchecked")
        Summon(EntityType<?> type, Level level) {
            super((EntityType<? extends PathfinderMob>) type, level);
        }

        @Override
        public UUID m_21805_() {
            return owner;
        }
    }

    /**
     * This builds a type for the test-only creature and is not registered anywhere.
     */
    private static final EntityType<Summon> SUMMON = EntityType.Builder.<Summon>m_20704_(Summon::new, MobCategory.MISC)
            .m_20712_("summon");

    private ItemStack apostle(int level) {
        ItemStack stack = TestKit.relic(ModItems.APOSTLE_OF_DECAY.get(), level);
        // Fixed stats keep the health numbers below exact, whatever the level's defaults are.
        TestKit.stat(stack, "decay", "damage_percent", 1.5D);
        TestKit.stat(stack, "decay", "radius", 5.0D);
        TestKit.stat(stack, "hex_rot", "healing_reduction", 30.0D);
        TestKit.stat(stack, "communion", "heal_conversion", 25.0D);
        return stack;
    }

    @Test
    void j05_castTogglesTheFlagAndTheAuraDecaysEnemiesInItsRadius() {
        TestKit.Foe near = TestKit.foe(game.level(), 0.5D, 3.5D);
        // It lies in the bounding box but outside the radius, since the radius is measured as a
        // distance: the offset of (4, 4) from the player is about 5.66.
        TestKit.Foe corner = TestKit.foe(game.level(), 4.5D, 4.5D); // in the box, 5.7 blocks away
        Summon summon = SUMMON.m_20615_(game.level());
        summon.owner = game.player().m_20148_();
        summon.m_6034_(2.5D, 0.0D, 0.5D);
        game.level().m_7967_(summon);
        TestKit.equip(game.player(), "necklace", apostle(1));
        // Two ticks let the server's sync packet reach the client state.
        tick(2);
        // Equipping synced the aura and its radius.
        assertEquals(5.0F, ApostleOfDecayClientState.radius(game.client().f_91074_));

        // Where the aura costs mana (Iron's Spellbooks) it runs only while the cast's flag is on.
        ModList.get().setLoaded("irons_spellbooks", true);
        try {
            TestKit.cast(game.player(), ModItems.APOSTLE_OF_DECAY.get(), "decay");
            // Each cast flips a flag stored in the player's persistent data.
            assertTrue(game.player().getPersistentData().m_128471_(ApostleOfDecayItem.TAG_ACTIVE));
            tick(2);
            assertTrue(ApostleOfDecayClientState.running(game.client().f_91074_));
            TestKit.cast(game.player(), ModItems.APOSTLE_OF_DECAY.get(), "decay");
            assertFalse(game.player().getPersistentData().m_128471_(ApostleOfDecayItem.TAG_ACTIVE));
            tick(2);
            assertFalse(ApostleOfDecayClientState.running(game.client().f_91074_));
        } finally {
            // Iron's Spellbooks is marked absent again so the mana-free aura runs below.
            ModList.get().setLoaded("irons_spellbooks", false);
        }

        // Without it the aura runs regardless: one pulse a second, 1.5 % of 20 max health.
        tick(34);
        assertEquals(20.0F - 2 * 0.3F, near.m_21223_(), 1.0E-4F);
        assertEquals(20.0F, corner.m_21223_());
        assertEquals(20.0F, summon.m_21223_()); // the owner's own creatures are spared
    }

    @Test
    void j05_hexRotCutsEnemyHealsAndCommunionBurstsTheOwnersHealing() {
        TestKit.Foe foe = TestKit.foe(game.level(), 0.5D, 3.5D);
        ItemStack stack = apostle(10);
        // Decay damage is zeroed so only Hex Rot and Communion change the foe's health.
        TestKit.stat(stack, "decay", "damage_percent", 0.0D);
        TestKit.equip(game.player(), "necklace", stack);

        // Hex Rot (level 5): a 10 health heal of an enemy in the radius lands as 7.
        foe.m_21153_(5.0F);
        // 5 + 10 × 0.7 = 12.
        foe.m_5634_(10.0F);
        assertEquals(12.0F, foe.m_21223_(), 1.0E-4F);

        // Communion (level 10): 8 health restored to the owner is 2 damage to every enemy around.
        game.player().m_21153_(12.0F);
        // At 12 of 20, a heal of 20 restores only 8. 25 % of 8 is 2, so the foe drops from 12 to
        // 10.
        game.player().m_5634_(20.0F);
        // The burst lands on a later tick, not during the heal itself.
        tick(10);
        assertEquals(10.0F, foe.m_21223_(), 1.0E-4F);
    }
}
