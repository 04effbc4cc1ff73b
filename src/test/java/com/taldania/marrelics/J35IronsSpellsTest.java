package com.taldania.marrelics;

import static com.taldania.marrelics.TestKit.cast;
import static com.taldania.marrelics.TestKit.stat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldania.marrelics.compat.IronSpellsCompat;
import com.taldania.marrelics.entity.ArcaneOrbEntity;
import com.taldania.marrelics.items.ApostleOfDecayItem;
import com.taldania.marrelics.items.ManaFluxVeilItem;
import com.taldania.marrelics.items.OblivionScepterItem;
import com.taldania.marrelics.registry.ModItems;

import io.redspace.ironsspellbooks.api.events.SpellDamageEvent;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.SchoolType;
import io.redspace.ironsspellbooks.damage.SpellDamageSource;
import io.redspace.ironsspellbooks.network.SyncManaPacket;
import io.redspace.ironsspellbooks.setup.Messages;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J35: with Iron's Spells loaded, blood spells hit harder with the grimoire, the veil pays damage
 * with mana, Mana Break burns mana into damage, the Apostle's aura drains mana, and the Oblivion
 * Scepter's orb and Sanity Eclipse run on mana.
 */
class J35IronsSpellsTest extends ModTestBase {

    /**
     * Static so IronSpellsCompat.init runs once per JVM, even though JUnit makes a new instance
     * per test.
     */
    private static boolean initialized;

    /** Players made afterwards carry Iron's max mana (100). */
    @BeforeAll
    static void manaAttribute() {
        // Resolved in @BeforeAll, before any test creates its player.
        AttributeRegistry.MAX_MANA.get();
    }

    /** As MARRelicsMod's common setup does when "irons_spellbooks" is loaded: once per JVM. */
    private static void init() {
        if (initialized) return;
        initialized = true;
        IronSpellsCompat.init();
    }

    private static MagicData mana(LivingEntity entity, float amount) {
        MagicData data = MagicData.getPlayerMagicData(entity);
        // Sets mana to exactly the given amount by adding the difference, which is negative when
        // lowering. At 100 mana, asking for 15 adds -85.
        data.addMana(amount - data.getMana());
        return data;
    }

    @Test
    void j35_scepterOrbAndEclipseRunOnMana() {
        TestKit.withMods(() -> {
            init();
            ServerPlayer player = game.player();
            OblivionScepterItem item = (OblivionScepterItem) ModItems.OBLIVION_SCEPTER.get();
            // Built at ECLIPSE_REQUIRED_LEVEL so Sanity Eclipse can be cast later in this test.
            ItemStack scepter = TestKit.relic(item, OblivionScepterItem.ECLIPSE_REQUIRED_LEVEL);
            stat(scepter, "arcane_orb", "mana_ratio", 20.0D);
            // An echo chance of 0 keeps random rolls out of the orb count and mana asserted below.
            stat(scepter, "mana_echo", "echo_chance", 0.0D);
            stat(scepter, "sanity_eclipse", "base_damage", 4.0D);
            stat(scepter, "sanity_eclipse", "gap_ratio", 0.1D);
            player.m_8061_(EquipmentSlot.MAINHAND, scepter);
            MagicData data = mana(player, 100.0F);

            item.m_7203_(game.level(), player, InteractionHand.MAIN_HAND);
            // 20 % of 100 max mana is spent; the orb carries it as damage, and the client's bar follows.
            assertEquals(80.0F, data.getMana(), 1e-4F);
            List<ArcaneOrbEntity> orbs = game.level().entities().stream()
                    .filter(e -> e instanceof ArcaneOrbEntity).map(e -> (ArcaneOrbEntity) e).toList();
            assertEquals(1, orbs.size());
            assertEquals(20.0F, orbs.get(0).getDamage(), 1e-4F);
            // The last packet sent is the mana sync, and it carries the new 80.
            Messages.Sent sync = Messages.sent().get(Messages.sent().size() - 1);
            assertEquals(80.0F, ((SyncManaPacket) sync.message()).getMana(), 1e-4F);

            // Eclipse: 4 + (100 max mana - 1 for a mob) x 0.1 = 13.9.
            TestKit.Foe grunt = TestKit.foe(game.level(), 3.5, 0.5);
            cast(player, item, OblivionScepterItem.ABILITY_SANITY_ECLIPSE);
            // The tolerance is 1e-3 because 13.9 is not exact in float arithmetic.
            assertEquals(20.0F - 13.9F, grunt.m_21223_(), 1e-3F);
            assertTrue(item.isAbilityOnCooldown(scepter, OblivionScepterItem.ABILITY_SANITY_ECLIPSE));
        }, "irons_spellbooks");
    }

    @Test
    void j35_bloodSpellsVeilAndManaBreak() {
        TestKit.withMods(() -> {
            init();
            ServerPlayer player = game.player();
            TestKit.Foe grunt = TestKit.foe(game.level(), 1.5, 0.5);

            // Blood school with the grimoire worn: +20 %; other schools are untouched.
            TestKit.equip(player, "charm", stat(TestKit.relic(ModItems.BLOODGRIMOIRE.get(), 1),
                    "blood_school", "blood_damage_bonus", 20.0D));
            // Iron's posts 10 damage; a 20 % blood bonus makes it 12.
            assertEquals(12.0F, spell(grunt, player, SchoolRegistry.BLOOD_RESOURCE), 1e-4F);
            // A fire spell keeps its 10; the bonus applies only to the blood school.
            assertEquals(10.0F, spell(grunt, player, new ResourceLocation("irons_spellbooks", "fire")), 1e-4F);

            // The veil blocks 2 damage per mana: 3 mana stop 6 of a 10-point blow.
            ManaFluxVeilItem veil = (ManaFluxVeilItem) ModItems.MANA_FLUX_VEIL.get();
            TestKit.equip(player, "necklace", stat(TestKit.relic(veil, 1), "mana_shield", "damage_per_mana", 2.0D));
            cast(player, veil, ManaFluxVeilItem.ABILITY_MANA_SHIELD);
            // Mana is set after the cast, so the 3 left for blocking don't depend on what the cast
            // costs.
            MagicData playerMana = mana(player, 3.0F);
            TestKit.hit(grunt, player, 10.0F);
            // 3 mana block 6 of the 10-point blow, so 4 gets through: 20 - 4 = 16 health, with the
            // mana emptied.
            assertEquals(16.0F, player.m_21223_(), 1e-4F);
            assertEquals(0.0F, playerMana.getMana(), 1e-4F);

            // Mana Break: 5 flat + 10 % of the grunt's 50 mana (no max-mana attribute) = 10 burned and added.
            ItemStack blade = TestKit.relic(ModItems.MANA_BREAK.get(), 1);
            stat(blade, "mana_burn", "mana_burn_flat", 5.0D);
            stat(blade, "mana_burn", "mana_burn_percent", 10.0D);
            player.m_8061_(EquipmentSlot.MAINHAND, blade);
            MagicData gruntMana = mana(grunt, 50.0F);
            TestKit.swing(player, grunt, 4.0F);
            // 50 mana - (5 flat + 10 % of 50) = 40.
            assertEquals(40.0F, gruntMana.getMana(), 1e-4F);
            // The 4-point swing plus the 10 burned mana gives 14 damage.
            assertEquals(20.0F - 14.0F, grunt.m_21223_(), 1e-4F);
        }, "irons_spellbooks");
    }

    @Test
    void j35_apostleAuraDrainsManaAndSwitchesOffWhenShort() {
        TestKit.withMods(() -> {
            init();
            ServerPlayer player = game.player();
            ItemStack apostle = TestKit.relic(ModItems.APOSTLE_OF_DECAY.get(), 1);
            stat(apostle, "decay", "mana_cost", 10.0D);
            stat(apostle, "decay", "damage_percent", 10.0D);
            stat(apostle, "decay", "radius", 5.0D);
            TestKit.equip(player, "necklace", apostle);
            cast(player, ModItems.APOSTLE_OF_DECAY.get(), ApostleOfDecayItem.ABILITY_DECAY);
            assertTrue(player.getPersistentData().m_128471_("apostle_decay_active"));
            // 15 mana pays for one 10-mana pulse but not a second.
            MagicData data = mana(player, 15.0F);
            TestKit.Foe grunt = TestKit.foe(game.level(), 2.5, 0.5);

            // One pulse a second: 10 mana paid, 10 % of the grunt's 20 health taken.
            tick(20);
            assertEquals(5.0F, data.getMana(), 1e-4F);
            // 10 % of the grunt's 20 health is 2, leaving 18.
            assertEquals(18.0F, grunt.m_21223_(), 1e-4F);

            // 5 mana can't pay the next second: the aura switches off and says why.
            tick(20);
            // The unpaid second takes no mana and does no damage; the aura turns off instead.
            assertEquals(5.0F, data.getMana(), 1e-4F);
            assertEquals(18.0F, grunt.m_21223_(), 1e-4F);
            assertFalse(player.getPersistentData().m_128471_("apostle_decay_active"));
            assertTrue(TestKit.messageKeys(player).contains("message.marrelics.apostle_of_decay.no_mana"));
        }, "irons_spellbooks");
    }

    /** A spell of the school hitting the target for 10 from the caster, as Iron's posts it. */
    private static float spell(LivingEntity target, ServerPlayer caster, ResourceLocation school) {
        // An anonymous spell that only defines its school, which is all the damage event reads.
        AbstractSpell spell = new AbstractSpell() {
            @Override
            public SchoolType getSchoolType() {
                return new SchoolType(school);
            }
        };
        var types = caster.m_9236_().m_9598_().m_175515_(Registries.f_268580_);
        // The "magic" key is in the minecraft namespace, the default for a one-part
        // ResourceLocation.
        SpellDamageSource source = new SpellDamageSource(types.m_246971_(
                ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("magic"))), caster, caster, spell);
        SpellDamageEvent event = new SpellDamageEvent(target, 10.0F, source);
        MinecraftForge.EVENT_BUS.post(event);
        // The amount is read after all listeners, so it includes any bonus they added.
        return event.getAmount();
    }
}
