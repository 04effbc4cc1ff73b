/*
 * Checks that a Mana Break swing marks its target with Arcane Suppression, and that the mark
 * scales down only the magic damage the marked creature deals. The first test follows one level-5
 * weapon with three suppression points from the swing to the weakened spell. The second test shows
 * two cases that lay no mark: a level-4 weapon, and a ready weapon held in the off hand. The magic
 * helper builds a vanilla magic damage source, so the suppression can be seen apart from melee
 * damage.
 */
package com.taldania.marrelics;

import static com.taldania.marrelics.TestKit.hit;
import static com.taldania.marrelics.TestKit.relic;
import static com.taldania.marrelics.TestKit.swing;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.taldania.marrelics.items.ManaBreakItem;
import com.taldania.marrelics.registry.ModEffects;
import com.taldania.marrelics.registry.ModItems;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** J22: a Mana Break hit lays Arcane Suppression, which cuts the magic damage its bearer deals. */
class J22ManaBreakTest extends ModTestBase {

    @Test
    void j22_hitSuppressesTheTargetsMagicDamage() {
        ServerPlayer player = game.player();
        TestKit.Foe brute = TestKit.foe(game.level(), 2.5, 0.5);
        ManaBreakItem item = (ManaBreakItem) ModItems.MANA_BREAK.get();
        ItemStack weapon = relic(item, 5);
        // Three upgrades of 10 %: suppression level 3.
        item.setAbilityPoints(weapon, "arcane_suppression", 3);
        player.m_8061_(EquipmentSlot.MAINHAND, weapon);

        swing(player, brute, 4.0F);
        MobEffectInstance mark = brute.m_21124_(ModEffects.ARCANE_SUPPRESSION.get());
        // The amplifier counts from zero, so 2 is suppression level 3, matching the three points;
        // the mark lasts 80 ticks.
        assertEquals(2, mark.m_19564_());
        assertEquals(80, mark.m_19557_());
        // The hit that lays the mark earns one experience.
        assertEquals(1, item.getExperience(weapon));

        // The suppressed brute's spell lands at 1 - 0.1 x 3 = 70 %; its plain blow in full.
        magic(player, brute, 10.0F);
        // The brute is the caster here: 10 × (1 − 0.3) = 7, so the player drops from 20 to 13.
        assertEquals(13.0F, player.m_21223_(), 1e-4);
        hit(brute, player, 5.0F);
        // A plain blow is not cut, so the full 5 comes off: 13 − 5 = 8.
        assertEquals(8.0F, player.m_21223_(), 1e-4);
    }

    @Test
    void j22_belowLevelFiveOrOffHandTheHitSuppressesNothing() {
        ServerPlayer player = game.player();
        TestKit.Foe brute = TestKit.foe(game.level(), 2.5, 0.5);
        ManaBreakItem item = (ManaBreakItem) ModItems.MANA_BREAK.get();
        ItemStack weapon = relic(item, 4);
        item.setAbilityPoints(weapon, "arcane_suppression", 3);
        player.m_8061_(EquipmentSlot.MAINHAND, weapon);
        swing(player, brute, 4.0F);
        assertNull(brute.m_21124_(ModEffects.ARCANE_SUPPRESSION.get()));

        ItemStack ready = relic(item, 5);
        item.setAbilityPoints(ready, "arcane_suppression", 3);
        // The main hand is emptied so that only the off hand holds a ready level-5 weapon.
        player.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        player.m_8061_(EquipmentSlot.OFFHAND, ready);
        swing(player, brute, 4.0F);
        assertNull(brute.m_21124_(ModEffects.ARCANE_SUPPRESSION.get()));
    }

    /** A plain vanilla magic hit from the caster. */
    private static void magic(LivingEntity victim, LivingEntity caster, float amount) {
        victim.f_19802_ = 0;
        // The damage type is looked up from the level's registry by the vanilla "magic" key, and
        // the caster is passed as the attacker, so any suppression on the caster applies.
        var types = victim.m_9236_().m_9598_().m_175515_(Registries.f_268580_);
        victim.m_6469_(new DamageSource(types.m_246971_(
                ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("magic"))), caster), amount);
    }
}
