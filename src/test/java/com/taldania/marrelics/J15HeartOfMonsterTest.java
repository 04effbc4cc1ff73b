package com.taldania.marrelics;

import static com.taldania.marrelics.TestKit.equip;
import static com.taldania.marrelics.TestKit.wear;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.taldania.marrelics.items.HeartOfMonsterItem;
import com.taldania.marrelics.registry.ModItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** J15: the Heart of Monster adds max health, regenerates a share of it and strengthens heals when hurt. */
class J15HeartOfMonsterTest extends ModTestBase {

    @Test
    void j15_healthBonusRegenerationAndHealingMultiplier() {
        ServerPlayer player = game.player();
        ItemStack heart = wear(player, "charm", ModItems.HEART_OF_MONSTER.get(), 5);
        double bonus = HeartOfMonsterItem.getHealthBonus(heart);
        // At level 5 the bonus is 4-6 health.
        assertEquals(5.0, bonus, 1.0);
        float max = player.m_21233_();
        assertEquals(20.0 + bonus, max, 1e-4);

        // Half health: every 10 ticks max * regen / 2, raised by Hungry Flesh for the half missing.
        double healing = HeartOfMonsterItem.getTotalHealingMultiplier(heart, 50.0) - 1.0;
        // 50.0 is the percent of health missing; the bonus at half health is 5-10 %.
        assertEquals(0.075, healing, 0.025);
        // Health is set to exactly half, matching the 50 % passed above.
        player.m_21153_(max / 2);
        tick(10);
        // E.g. max 25, regen 0.1, bonus 0.075: 25 * 0.1 / 2 * 1.075 ≈ 1.34 per 10 ticks.
        double regen = max * HeartOfMonsterItem.getRegenerationPercent(heart) / 2 * (1 + healing);
        assertEquals(max / 2 + regen, player.m_21223_(), 1e-4);

        // A heal at a quarter health is raised by three quarters of the bonus.
        player.m_21153_(max / 4);
        player.m_5634_(4.0F);
        // Three quarters missing is 1.5 times the half-health bonus: with 0.075, a heal of 4
        // becomes 4 * 1.1125 = 4.45.
        assertEquals(max / 4 + 4.0 * (1 + healing * 1.5), player.m_21223_(), 1e-4);

        equip(player, "charm", ItemStack.f_41583_);
        // Taking the heart off removes the bonus, and max health returns to 20.
        assertEquals(20.0F, player.m_21233_());
    }
}
