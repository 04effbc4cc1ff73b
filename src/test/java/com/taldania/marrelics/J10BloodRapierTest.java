package com.taldania.marrelics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldania.marrelics.registry.ModDamageTypeTags;
import com.taldania.marrelics.registry.ModEffects;
import com.taldania.marrelics.registry.ModItems;

import java.util.List;

import net.minecraft.world.damagesource.CombatTracker;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** J10: a Blood Rapier hit opens a wound; the victim bleeds every second until it closes. */
class J10BloodRapierTest extends ModTestBase {

    @Test
    void j10_hitOpensAWoundThatBleedsEachSecondUntilItCloses() {
        TestKit.Foe foe = TestKit.foe(game.level(), 0.5D, 2.0D);
        foe.m_21051_(Attributes.f_22276_).m_22100_(200.0D);
        foe.m_21153_(200.0F);
        ItemStack rapier = TestKit.relic(ModItems.BLOOD_RAPIER.get(), 5);
        TestKit.stat(rapier, "bleeding", "duration", 3.0D);
        game.player().m_8061_(EquipmentSlot.MAINHAND, rapier);
        tick(10); // the rapier's attack speed is 2: a full swing after 10 ticks

        game.player().m_5706_(foe); // 1 + 3 attack damage
        assertEquals(196.0F, foe.m_21223_(), 1.0E-4F);
        assertEquals(0, foe.m_21124_(ModEffects.BLEEDING.get()).m_19564_());
        tick(10);
        game.player().m_5706_(foe); // a second wound; the pulse clock stays with the first
        assertEquals(192.0F, foe.m_21223_(), 1.0E-4F);
        assertEquals(1, foe.m_21124_(ModEffects.BLEEDING.get()).m_19564_());

        tick(10); // each wound drains 0.05 % of 200 max health a second
        assertEquals(191.8F, foe.m_21223_(), 1.0E-4F);
        List<CombatTracker.Entry> hits = foe.m_21231_().entries();
        assertTrue(hits.get(hits.size() - 1).source().m_276093_(ModDamageTypeTags.BLEED));

        // Each wound closes 3 seconds after its hit: two wounds drain at 50, one at 70, none at 90;
        // the mark steps down as the first closes.
        tick(45);
        assertEquals(0, foe.m_21124_(ModEffects.BLEEDING.get()).m_19564_());
        tick(15);
        assertEquals(191.5F, foe.m_21223_(), 1.0E-3F);
        assertFalse(foe.m_21023_(ModEffects.BLEEDING.get()));
        assertFalse(foe.getPersistentData().m_128441_("marrelics_bleed_wounds"));

        // A pulse landing inside a blow's hit frames leaves them measuring the next blow against
        // that blow: a second blow no harder than the first does nothing.
        game.player().m_5706_(foe);
        tick(19);
        game.player().m_5706_(foe);
        tick(1);
        hits = foe.m_21231_().entries();
        assertTrue(hits.get(hits.size() - 1).source().m_276093_(ModDamageTypeTags.BLEED));
        float health = foe.m_21223_();
        foe.m_6469_(game.player().m_269291_().m_269075_(game.player()), 4.0F);
        assertEquals(health, foe.m_21223_(), 1.0E-6F);
    }
}
