package com.taldania.marrelics;

import static com.taldania.marrelics.TestKit.cast;
import static com.taldania.marrelics.TestKit.foe;
import static com.taldania.marrelics.TestKit.hit;
import static com.taldania.marrelics.TestKit.messageKeys;
import static com.taldania.marrelics.TestKit.wear;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldania.marrelics.entity.IllusionEntity;
import com.taldania.marrelics.entity.ShadowEntity;
import com.taldania.marrelics.entity.shadow.ShadowMarker;
import com.taldania.marrelics.event.DeadLightLanternEventHandler;
import com.taldania.marrelics.items.DeadLightLanternItem;
import com.taldania.marrelics.registry.ModEffects;
import com.taldania.marrelics.registry.ModEntities;
import com.taldania.marrelics.registry.ModItems;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** J14: the Dead Light Lantern severs shadows, swaps with them, haunts foes, and its shadows leap on. */
class J14DeadLightLanternTest extends ModTestBase {
    private final DeadLightLanternItem item = (DeadLightLanternItem) ModItems.DEAD_LIGHT_LANTERN.get();

    @Test
    void j14_severMobLeavesItShadowlessAndItsShadowCopyServesTheOwner() {
        ServerLevel level = game.level();
        ServerPlayer player = game.player();
        TestKit.Foe victim = foe(level, 0.5, 4.5);
        victim.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42740_));
        ItemStack lantern = wear(player, "belt", item, 10);

        cast(player, item, DeadLightLanternItem.ABILITY_SEVER);
        MobEffectInstance shadowless = victim.m_21124_(ModEffects.SHADOWLESS.get());
        assertNotNull(shadowless);
        // The effect's amplifier carries the weaken percent as a whole number, e.g. 0.25 becomes
        // 25.
        assertEquals((int) (DeadLightLanternItem.getWeakenPercent(lantern) * 100), shadowless.m_19564_());
        List<Mob> shadows = DeadLightLanternEventHandler.findShadowsOf(level, player);
        assertEquals(1, shadows.size());
        Mob shadow = shadows.get(0);
        assertSame(TestKit.FOE, shadow.m_6095_());
        assertTrue(ShadowMarker.isFromSever(shadow));
        // The shadow's max health is the steal share of 20, e.g. 0.3 gives 6.
        assertEquals(20.0 * DeadLightLanternItem.getStealPercent(lantern), shadow.m_21233_(), 1e-4);
        assertTrue(messageKeys(player).contains("message.marrelics.lantern.severed"));
        assertTrue(item.isAbilityOnCooldown(lantern, DeadLightLanternItem.ABILITY_SEVER));

        // Shadowless: the victim takes amplifier % more.
        victim.m_21153_(20.0F);
        hit(player, victim, 10.0F);
        // Amplifier 25 makes a 10-damage hit cost 12.5.
        assertEquals(10.0F * (1 + shadowless.m_19564_() / 100.0F), 20.0F - victim.m_21223_(), 1e-4);

        // The owner's own blows pass through the shadow; the leash keeps it on its quarry.
        float health = shadow.m_21223_();
        hit(player, shadow, 5.0F);
        assertEquals(health, shadow.m_21223_());
        // The target is cleared on purpose, so only the leash can restore it within the 10 ticks.
        shadow.m_6710_(null);
        tick(10);
        assertSame(victim, shadow.m_5448_());

        // Swap: owner and shadow trade places, the owner gets the grace frames.
        Vec3 ownerAt = player.m_20182_();
        Vec3 shadowAt = shadow.m_20182_();
        cast(player, item, DeadLightLanternItem.ABILITY_SWAP);
        assertEquals(shadowAt, player.m_20182_());
        assertEquals(ownerAt, shadow.m_20182_());
        // Grace is in seconds; times 20 gives the ticks set on the owner.
        assertEquals((int) (DeadLightLanternItem.getGrace(lantern) * 20), player.f_19802_);

        // Slain by its sneaking owner with no one left to leap to: it dies and drops nothing.
        player.m_20260_(true);
        hit(player, shadow, 1000.0F);
        assertFalse(shadow.m_6084_());
        // Ten ticks give any drop time to appear before checking none did.
        tick(10);
        assertTrue(level.entities().stream().noneMatch(e -> e instanceof ItemEntity));
        // The flag marking a sever shadow as out is cleared once the shadow dies.
        assertFalse(player.getPersistentData().m_128471_("marrelics_sever_shadow_out"));

        // On its own illusion, the standing owner's blow is refused and the crouching one's lands.
        IllusionEntity illusion = ModEntities.ILLUSION.get().m_20615_(level);
        illusion.setup(player, 1.0F, 1.0F);
        level.m_7967_(illusion);
        player.m_20260_(false);
        hit(player, illusion, 5.0F);
        assertEquals(illusion.m_21233_(), illusion.m_21223_());
        player.m_20260_(true);
        hit(player, illusion, 5.0F);
        assertTrue(illusion.m_21223_() < illusion.m_21233_());
    }

    @Test
    void j14_severPlayerSilhouetteLeapsOnWhenItsLifespanEnds() {
        ServerLevel level = game.level();
        ServerPlayer player = game.player();
        ServerPlayer victim = TestKit.player(game, "Victim", 0.5, 4.5);
        ServerPlayer next = TestKit.player(game, "Next", 3.5, 6.5);
        ItemStack lantern = wear(player, "belt", item, 10);

        cast(player, item, DeadLightLanternItem.ABILITY_SEVER);
        assertTrue(victim.m_21023_(ModEffects.SHADOWLESS.get()));
        ShadowEntity shadow = (ShadowEntity) DeadLightLanternEventHandler.findShadowsOf(level, player).get(0);
        assertEquals(victim.m_20148_(), shadow.getVictimPlayerUUID());
        int chains = shadow.getChainsLeft();
        // At least one chain is needed for the leap tested below.
        assertTrue(chains >= 1);

        // Halved lifespan against a player; then it leaps to the nearest other foe.
        // Halved lifespan against a player; then it leaps on to the nearest foe that has its shadow
        // (the victim's shadowless ran out before that), with a chain spent and a fresh lifespan.
        tick(DeadLightLanternEventHandler.lifespanFor(lantern, victim));
        // The shadow is still alive and not removed, so it leapt instead of expiring.
        assertTrue(shadow.m_6084_() && !shadow.m_213877_());
        assertEquals(chains - 1, shadow.getChainsLeft());
        ServerPlayer leapedTo = (ServerPlayer) level.m_46003_(shadow.getVictimPlayerUUID());
        assertTrue(leapedTo == victim || leapedTo == next);
        assertTrue(leapedTo.m_21023_(ModEffects.SHADOWLESS.get()));
        assertTrue(messageKeys(player).contains("message.marrelics.lantern.leaped"));

        // Haunt: clones of the owner ring the players within its radius.
        cast(player, item, DeadLightLanternItem.ABILITY_HAUNT);
        // Haunt adds its clones to the sever shadow that is already out.
        assertEquals(1 + DeadLightLanternItem.getHauntClones(lantern),
                DeadLightLanternEventHandler.findShadowsOf(level, player).size());
        assertTrue(messageKeys(player).contains("message.marrelics.lantern.haunt_cast"));
        assertTrue(item.isAbilityOnCooldown(lantern, DeadLightLanternItem.ABILITY_HAUNT));
    }
}
