/*
 * Tests the Immune Bar's timed cast on a real server player. The cast sets a persistent flag that
 * the client sees through ImmuneBarStateS2CPacket; while it lasts, arcane damage is cut by the
 * bar's magic resistance, fire is cancelled, plain blows land in full and harmful effects are
 * removed. Once the duration passes the flag and the client state clear and arcane damage lands in
 * full. The helpers build damage sources from the level's damage type registry and measure the
 * health lost to a single hit.
 */
package com.taldania.marrelics;

import static com.taldania.marrelics.TestKit.cast;
import static com.taldania.marrelics.TestKit.hit;
import static com.taldania.marrelics.TestKit.messageKeys;
import static com.taldania.marrelics.TestKit.wear;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldania.marrelics.items.ImmuneBarItem;
import com.taldania.marrelics.network.packet.ImmuneBarStateS2CPacket;
import com.taldania.marrelics.registry.ModDamageTypeTags;
import com.taldania.marrelics.registry.ModItems;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** J18: the Immune Bar's cast gives timed magic resistance, fire and frost immunity, and cleanses harmful effects. */
class J18ImmuneBarTest extends ModTestBase {

    @Test
    void j18_timedMagicImmunityAndResistance() {
        ServerPlayer player = game.player();
        ServerPlayer foe = TestKit.player(game, "Foe", 2, 0);
        ImmuneBarItem item = (ImmuneBarItem) ModItems.IMMUNE_BAR.get();
        ItemStack bar = wear(player, "charm", item, 1);

        // The cast sets immune_bar_active in the player's persistent data, which is what the end
        // of the test checks clears.
        cast(player, item, ImmuneBarItem.ABILITY_SPELL_IMMUNE);
        assertTrue(player.getPersistentData().m_128471_("immune_bar_active"));
        assertTrue(messageKeys(player).contains("message.marrelics.immune_bar.activated"));
        // Two ticks let the state packet reach the client side.
        tick(2);
        assertTrue(ImmuneBarStateS2CPacket.isActive(player.m_20148_()));

        // Magic damage is cut by the resistance; fire is cancelled; physical blows are untouched.
        double resistance = ImmuneBarItem.getMagicResistance(bar) / 100.0;
        // Resistance is stored as a percentage; at level 1 it is about 35, so 0.35.
        assertEquals(0.35, resistance, 0.05);
        // An arcane hit of 10 with a resistance of 0.35 costs 6.5.
        assertEquals(10.0F * (1 - resistance), taken(player, source(ModDamageTypeTags.ARCANE, foe), 10.0F), 1e-4);
        // Fire needs no attacker, and the hit is cancelled entirely.
        assertEquals(0.0F, taken(player, source(vanilla("in_fire"), null), 10.0F));
        player.m_21153_(20.0F);
        hit(foe, player, 3.0F);
        // A plain 3-damage blow lands in full, leaving 17.
        assertEquals(17.0F, player.m_21223_());

        // Harmful effects are stripped while it lasts.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 200, 1));
        tick(1);
        assertFalse(player.m_21023_(MobEffects.f_19597_));

        // Duration is in seconds, 20 ticks each.
        tick((int) (ImmuneBarItem.getDuration(bar) * 20));
        assertFalse(player.getPersistentData().m_128471_("immune_bar_active"));
        tick(2);
        assertFalse(ImmuneBarStateS2CPacket.isActive(player.m_20148_()));
        // After expiry the same arcane hit costs the full 10.
        assertEquals(10.0F, taken(player, source(ModDamageTypeTags.ARCANE, foe), 10.0F), 1e-4);
    }

    /**
     * Returns the health lost to one hit taken from 20.
     */
    private static float taken(ServerPlayer player, DamageSource source, float amount) {
        player.m_21153_(20.0F);
        // Zeroing the grace frames keeps a hit right after the previous one from being ignored.
        player.f_19802_ = 0;
        player.m_6469_(source, amount);
        return 20.0F - player.m_21223_();
    }

    private DamageSource source(ResourceKey<DamageType> type, ServerPlayer attacker) {
        // Looks up the type's holder in the level's damage type registry; attacker may be null, as
        // for fire.
        return new DamageSource(game.level().m_9598_().m_175515_(Registries.f_268580_).m_246971_(type), attacker);
    }

    private static ResourceKey<DamageType> vanilla(String path) {
        // A location built from a path alone falls in the minecraft namespace.
        return ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation(path));
    }
}
