/*
 * Exercises the Sunpiercer through three level tests built on ModTestBase's shared game: attack
 * damage from ability points, owner binding, refusal to drop and boss experience; the stuck blade
 * left when its bearer dies; and the trade offer that wandering traders roll. Each test sets state
 * by placing stacks or spawning entities, advances the world with tick, then asserts on the stack,
 * its stuck entity or trader offers. The two local entity types let the tests spawn a boss and
 * traders, and stuckBlade looks up the live stuck entity.
 */
package com.taldania.marrelics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldania.marrelics.entity.SunpiercerStuckEntity;
import com.taldania.marrelics.items.SunpiercerBinding;
import com.taldania.marrelics.items.SunpiercerItem;
import com.taldania.marrelics.registry.ModEntities;
import com.taldania.marrelics.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import org.junit.jupiter.api.Test;

/** J28: the Sunpiercer hits by points, binds to its bearer, never drops, levels on bosses, is sold by traders. */
class J28SunpiercerTest extends ModTestBase {
    /**
     * A Wither boss type with a 0.9 by 3.5 box, built here so the test can spawn one directly.
     */
    private static final EntityType<WitherBoss> BOSS = EntityType.Builder.<WitherBoss>m_20704_(WitherBoss::new, MobCategory.MISC)
            .m_20699_(0.9F, 3.5F).m_20712_("test_boss");
    private static final EntityType<WanderingTrader> TRADER = EntityType.Builder.<WanderingTrader>m_20704_(WanderingTrader::new,
            MobCategory.CREATURE).m_20699_(0.6F, 1.95F).m_20712_("test_trader");
    private final SunpiercerItem item = (SunpiercerItem) ModItems.SUNPIERCER.get();

    @Test
    void j28_pointsDamageBindingNoDropAndBossExperience() {
        ServerPlayer player = game.player();
        ItemStack blade = new ItemStack(item);
        // Three slayer points; the 126 expected below counts them as 3 x 30.
        item.setAbilityPoints(blade, SunpiercerItem.ABILITY_SLAYER, 3);
        player.m_150109_().m_6836_(0, blade);
        // Attack damage and owner are read only after a tick has passed with the blade in slot 0.
        tick(1);
        // 1 (hand) + 5 + 30 + 3 x 30.
        assertEquals(126.0, player.m_21133_(Attributes.f_22281_), 1e-6);
        assertEquals(player.m_20148_(), SunpiercerBinding.getOwner(blade));
        // False means the drop is refused, and the player gets the cannot_drop message as the
        // first key.
        assertFalse(item.onDroppedByPlayer(blade, player));
        assertEquals("message.marrelics.sunpiercer.cannot_drop", TestKit.messageKeys(player).get(0));

        // A plain mob gives nothing; a boss of 20 max health gives 20: level 1 (10) and 10 towards level 2.
        TestKit.foe(game.level(), 2, 0).m_6469_(player.m_269291_().m_269075_(player), 500.0F);
        assertEquals(0, item.getLevel(blade));
        WitherBoss boss = BOSS.m_20615_(game.level());
        game.level().m_7967_(boss);
        tick(20);
        // The 126-damage swing kills the 20-health boss: 10 of its 20 experience buys level 1 and
        // 10 stays stored.
        player.m_5706_(boss);
        assertFalse(boss.m_6084_());
        assertEquals(1, item.getLevel(blade));
        assertEquals(10, item.getExperience(blade));
        // A further 50 experience is refused with false.
        assertFalse(item.addExperience(player, blade, 50));
    }

    @Test
    void j28_fallenBearersBladeIsStuckForAClaimThenReturnsToTheBearer() {
        ServerPlayer player = game.player();
        player.m_150109_().m_6836_(0, new ItemStack(item));
        tick(1);
        TestKit.Foe foe = TestKit.foe(game.level(), 3, 3);
        // 100 damage from the foe kills the bearer, which should leave a stuck entity rather than
        // an item entity.
        player.m_6469_(player.m_269291_().m_269333_(foe), 100.0F);
        assertTrue(game.level().entities().stream().noneMatch(e -> e instanceof ItemEntity i && i.m_32055_().m_150930_(item)));
        SunpiercerStuckEntity stuck = stuckBlade();
        assertEquals(player.m_20148_(), SunpiercerBinding.getOwner(stuck.getItemStack()));

        // Another player claims it within the ten seconds and becomes its owner.
        ServerPlayer other = TestKit.player(game, "Other", 2, 0);
        // Claiming moves the stack to the other player's slot 0, rebinds it and removes the stuck
        // entity.
        stuck.m_6096_(other, InteractionHand.MAIN_HAND);
        assertEquals(other.m_20148_(), SunpiercerBinding.getOwner(other.m_150109_().m_8020_(0)));
        assertTrue(stuck.m_213877_());

        // Unclaimed, the next fall's blade dissolves and comes back once the bearer lives again.
        ItemStack again = other.m_150109_().m_8020_(0);
        other.m_6469_(other.m_269291_().m_269333_(foe), 100.0F);
        // Its chunk is saved and loaded again before the ten seconds run out.
        SunpiercerStuckEntity saved = stuckBlade();
        SunpiercerStuckEntity second = new SunpiercerStuckEntity(ModEntities.SUNPIERCER_STUCK.get(), game.level());
        second.m_20258_(saved.m_20240_(new CompoundTag()));
        game.level().removeEntity(saved);
        game.level().m_7967_(second);
        // 200 ticks is ten seconds at 20 ticks a second, so the claim window has passed.
        tick(200);
        assertTrue(second.m_213877_());
        // The slot stays empty while the bearer is dead.
        assertTrue(other.m_150109_().m_8020_(0).m_41619_());
        other.m_21153_(20.0F);
        tick(1);
        // The returned stack must carry the same instance UUID as the one held before the fall.
        assertTrue(SunpiercerBinding.isSameInstance(other.m_150109_().m_8020_(0), SunpiercerBinding.getInstanceUuid(again)));
    }

    @Test
    void j28_aFewWanderingTradersOfferItOnceForSixtyFourBlocks() {
        List<WanderingTrader> traders = new ArrayList<>();
        // With 200 traders, between 1 and 29 must hold an offer, so the roll is random but rare.
        for (int i = 0; i < 200; i++) {
            WanderingTrader trader = TRADER.m_20615_(game.level());
            game.level().m_7967_(trader);
            traders.add(trader);
        }
        List<WanderingTrader> offering = traders.stream().filter(t -> !t.m_6616_().isEmpty()).toList();
        assertTrue(offering.size() > 0 && offering.size() < 30, "offering " + offering.size());
        MerchantOffer offer = offering.get(0).m_6616_().get(0);
        assertTrue(offer.m_45352_().m_150930_(Items.f_42110_));
        // The stack count is read from the saved tag.
        assertEquals(64, offer.m_45352_().m_41739_(new CompoundTag()).m_128451_("Count"));
        assertTrue(offer.m_45368_().m_150930_(item));
        // Rejoining never rolls again.
        WanderingTrader plain = traders.stream().filter(t -> t.m_6616_().isEmpty()).findFirst().orElseThrow();
        // Removing and re-adding the same trader 100 times must not give it an offer.
        for (int i = 0; i < 100; i++) {
            game.level().removeEntity(plain);
            game.level().m_7967_(plain);
        }
        assertTrue(plain.m_6616_().isEmpty());
    }

    /**
     * Returns the first stuck blade not yet removed, or throws if there is none.
     */
    private SunpiercerStuckEntity stuckBlade() {
        return game.level().entities().stream().filter(e -> e instanceof SunpiercerStuckEntity && !e.m_213877_())
                .map(e -> (SunpiercerStuckEntity) e).findFirst().orElseThrow();
    }
}
