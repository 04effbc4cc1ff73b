/*
 * Tests Blood Sentence. A cast pays 35 % of max health, the reading lasts 60 ticks, and then the
 * target is inscribed. grimoire() equips a level-5 grimoire in the charm slot with fixed stats.
 * boss() spawns a WitherBoss at (0.5, 0, 3.5) to serve as the target. The tests cover the
 * inscription's extra damage taken, its cut to healing, its drain and the seal on the boss's
 * death. They also cover a hit on the reader breaking the reading, and a cast with no target being
 * refused.
 */
package com.taldania.marrelics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldania.marrelics.items.BloodGrimoireItem;
import com.taldania.marrelics.registry.ModEffects;
import com.taldania.marrelics.registry.ModItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** J09: Blood Sentence is read for 60 ticks, then inscribes the target: more damage taken, a drain, a seal on a boss's death. */
class J09BloodGrimoireTest extends ModTestBase {
    /**
     * A local entity type, so the test can spawn a WitherBoss in the test level.
     */
    @SuppressWarnings("unchecked")
    private static final EntityType<WitherBoss> BOSS = EntityType.Builder.<WitherBoss>m_20704_(
            (type, level) -> new WitherBoss(type, level), MobCategory.MISC).m_20699_(0.9F, 3.5F).m_20712_("wither");

    private ItemStack grimoire() {
        ItemStack stack = TestKit.relic(ModItems.BLOODGRIMOIRE.get(), 5);
        // Duration 10, a 20 % damage bonus and a drain of 1 % a second set the numbers checked
        // below.
        TestKit.stat(stack, "bloodsentence", "duration", 10.0D);
        TestKit.stat(stack, "bloodsentence", "damage_bonus", 20.0D);
        TestKit.stat(stack, "bloodsentence", "drain", 1.0D); // 1 % of max health a second
        TestKit.equip(game.player(), "charm", stack);
        return stack;
    }

    private WitherBoss boss() {
        WitherBoss boss = BOSS.m_20615_(game.level());
        boss.m_6034_(0.5D, 0.0D, 3.5D);
        game.level().m_7967_(boss);
        return boss;
    }

    @Test
    void j09_sentenceInscribesAfterTheReadingThenDrainsAndSealsTheBoss() {
        ServerPlayer player = game.player();
        WitherBoss boss = boss();
        ItemStack stack = grimoire();

        TestKit.cast(player, ModItems.BLOODGRIMOIRE.get(), "bloodsentence");
        // 20 − 0.35 × 20 = 20 − 7 = 13.
        assertEquals(13.0F, player.m_21223_(), 1.0E-4F); // the page costs 35 % of 20 max health
        tick(59);
        // At tick 59 the reader still has Slowness amplifier 2 and the boss is not yet inscribed.
        // One tick later, at 60, it is inscribed and the cooldown is running.
        assertEquals(2, player.m_21124_(MobEffects.f_19597_).m_19564_()); // Slowness III while reading
        assertFalse(boss.m_21023_(ModEffects.INSCRIBED.get()));
        tick(1);
        assertTrue(boss.m_21023_(ModEffects.INSCRIBED.get()));
        assertTrue(((BloodGrimoireItem) stack.m_41720_()).isAbilityOnCooldown(stack, "bloodsentence"));

        // 5 damage × 1.2 = 6 taken, so the boss goes from 20 to 14.
        boss.m_6469_(player.m_269291_().m_269075_(player), 5.0F); // +20 %
        assertEquals(14.0F, boss.m_21223_(), 1.0E-4F);
        // A 5 heal × 0.7 = 3.5, so 14 + 3.5 = 17.5.
        boss.m_5634_(5.0F); // x0.7
        assertEquals(17.5F, boss.m_21223_(), 1.0E-4F);
        // The drain takes 0.01 × 20 = 0.2 (17.5 → 17.3), and the reader gains half of it, 0.1 (13
        // → 13.1).
        tick(20); // 1 % of 20 drained; half of it heals the reader
        assertEquals(17.3F, boss.m_21223_(), 1.0E-4F);
        assertEquals(13.1F, player.m_21223_(), 1.0E-4F);

        // Killing the inscribed boss adds one seal to the stack and sends the sealed message.
        boss.m_6469_(player.m_269291_().m_269075_(player), 100.0F);
        assertEquals(1, BloodGrimoireItem.getSeals(stack));
        assertEquals("message.marrelics.bloodgrimoire.sealed", TestKit.lastKey(player));
    }

    @Test
    void j09_aHitOnTheReaderBreaksTheReadingWithRecoil() {
        WitherBoss boss = boss();
        ItemStack stack = grimoire();
        TestKit.stat(stack, "bloodsentence", "cooldown", 50.0D);
        TestKit.cast(game.player(), ModItems.BLOODGRIMOIRE.get(), "bloodsentence");
        tick(10);
        // The boss hits the reader 10 ticks into the 60-tick reading, so the reading breaks.
        game.player().m_6469_(boss.m_269291_().m_269333_(boss), 1.0F);
        // 13 health after the page, 1 from the hit, then half the 7 paid as recoil.
        assertEquals(8.5F, game.player().m_21223_(), 1.0E-4F);
        assertEquals("message.marrelics.bloodgrimoire.broken", TestKit.lastKey(game.player()));
        // After the break the cooldown reads 340. Even 60 ticks later the boss is never inscribed.
        assertEquals(340, ((BloodGrimoireItem) stack.m_41720_()).getAbilityCooldown(stack, "bloodsentence"));
        tick(60);
        assertFalse(boss.m_21023_(ModEffects.INSCRIBED.get()));
    }

    @Test
    void j09_aCastWithNoTargetIsRefusedAndCostsNothing() {
        ItemStack stack = grimoire();
        // No boss is spawned, so the cast is refused: no health is paid and no cooldown starts.
        TestKit.cast(game.player(), ModItems.BLOODGRIMOIRE.get(), "bloodsentence");
        assertEquals("message.marrelics.bloodgrimoire.no_target", TestKit.lastKey(game.player()));
        assertEquals(20.0F, game.player().m_21223_());
        assertFalse(((BloodGrimoireItem) stack.m_41720_()).isAbilityOnCooldown(stack, "bloodsentence"));
    }
}
