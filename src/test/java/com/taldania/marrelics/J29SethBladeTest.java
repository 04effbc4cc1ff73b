/*
 * Checks the one-per-world rule of the Blade of Seth across loot, inventories, death and loss.
 * SethBladeWorldData keeps the world's record: whether the blade was found, its id and its
 * generation. Each blade stack carries an id and generation that are compared against that record
 * on the tick after the stack lands in an inventory, and a stack that does not match is removed.
 * Loot is rolled through the roll helper, and stuckBlade finds the latest blade stuck in the
 * ground, so each step relies on what the ticks before it placed.
 */
package com.taldania.marrelics;

import static com.taldania.marrelics.TestKit.messageKeys;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldania.marrelics.client.SethEyeClientState;
import com.taldania.marrelics.entity.SethBladeStuckEntity;
import com.taldania.marrelics.items.SethBladeCustody;
import com.taldania.marrelics.items.SethBladeItem;
import com.taldania.marrelics.items.SethBladeWorldData;
import com.taldania.marrelics.registry.ModItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** J29: one Blade of Seth per world: placed once, claimed, forgeries crumble, a lost blade returns to the sands. */
class J29SethBladeTest extends ModTestBase {
    private static final ResourceLocation PYRAMID = new ResourceLocation("minecraft", "chests/desert_pyramid");

    @Test
    void j29_placedOnceThenClaimedWithEyesWhileForgeriesCrumble() {
        // A dungeon chest yields nothing, while the first pyramid roll yields exactly one blade.
        assertTrue(roll(new ResourceLocation("minecraft", "chests/simple_dungeon")).isEmpty());
        List<ItemStack> first = roll(PYRAMID);
        assertEquals(1, first.size());
        assertTrue(first.get(0).m_150930_(ModItems.SETH_BLADE.get()));
        // A second pyramid roll is empty: the blade is placed in loot only once.
        assertTrue(roll(PYRAMID).isEmpty());

        ServerPlayer player = game.player();
        ItemStack blade = first.get(0);
        player.m_150109_().m_6836_(0, blade);
        // One tick lets the carried blade be claimed, and the world's id and generation are
        // written onto the stack.
        tick(1);
        SethBladeWorldData data = SethBladeWorldData.get(game.level());
        assertTrue(data.isFound());
        assertEquals(data.bladeId(), SethBladeItem.getBladeId(blade));
        assertEquals(data.generation(), SethBladeItem.getGeneration(blade));
        assertTrue(messageKeys(player).containsAll(List.of("message.marrelics.seth_blade.awakened", "message.marrelics.seth_blade.eyes")));
        assertTrue(SethEyeClientState.isEnabled(player.m_20148_()));

        // A second blade (another id) crumbles in its carrier's hands.
        ServerPlayer other = TestKit.player(game, "Other", 2, 0);
        ItemStack forgery = new ItemStack(ModItems.SETH_BLADE.get());
        // A random id cannot match the world's record, so this stack counts as a forgery.
        SethBladeItem.setBladeId(forgery, UUID.randomUUID());
        other.m_150109_().m_6836_(0, forgery);
        tick(1);
        assertTrue(other.m_150109_().m_8020_(0).m_41619_());
        assertTrue(messageKeys(other).contains("message.marrelics.seth_blade.forgery"));
        // The genuine blade in the first player's slot 0 is kept.
        assertFalse(player.m_150109_().m_8020_(0).m_41619_());

        // Once EYE_TICKS have passed, the client's eye state switches off.
        tick(SethBladeCustody.EYE_TICKS);
        assertFalse(SethEyeClientState.isEnabled(player.m_20148_()));
    }

    @Test
    void j29_carrierDeathAndALostBladeBothReturnItToTheSands() {
        ServerPlayer player = game.player();
        player.m_150109_().m_6836_(0, new ItemStack(ModItems.SETH_BLADE.get()));
        tick(1);
        // 100 damage from a foe kills the carrier.
        player.m_6469_(player.m_269291_().m_269333_(TestKit.foe(game.level(), 3, 3)), 100.0F);
        // No dropped item appears: the blade goes into the ground instead.
        assertTrue(game.level().entities().stream().noneMatch(e -> e instanceof ItemEntity));
        SethBladeStuckEntity stuck = stuckBlade();
        assertEquals(0, (int) stuck.m_20186_());
        assertTrue(messageKeys(player).contains("message.marrelics.seth_blade.returned"));

        // Pulled out by another player, then lost from their pack: after the grace it is reforged a generation on.
        ServerPlayer other = TestKit.player(game, "Other", 2, 0);
        // Interacting with the stuck blade pulls it into the other player's slot 0.
        stuck.m_6096_(other, InteractionHand.MAIN_HAND);
        ItemStack pulled = other.m_150109_().m_8020_(0);
        int generation = SethBladeItem.getGeneration(pulled);
        // Emptying the slot is how the blade is lost from the pack.
        other.m_150109_().m_6836_(0, ItemStack.f_41583_);
        // 200 ticks is long enough to pass the grace period, after which a new stuck blade appears
        // one generation on.
        tick(200);
        SethBladeStuckEntity reforged = stuckBlade();
        assertEquals(generation + 1, SethBladeItem.getGeneration(reforged.getItemStack()));
        // The old copy found again is stale and crumbles.
        other.m_150109_().m_6836_(0, pulled);
        tick(1);
        assertTrue(other.m_150109_().m_8020_(0).m_41619_());
    }

    private List<ItemStack> roll(ResourceLocation table) {
        // Rolls the given table at the world origin.
        return new LootTable().roll(new LootContext(game.level(), table, Vec3.f_82478_));
    }

    private SethBladeStuckEntity stuckBlade() {
        SethBladeStuckEntity found = game.level().entities().stream()
                .filter(e -> e instanceof SethBladeStuckEntity && !e.m_213877_())
                .map(e -> (SethBladeStuckEntity) e).reduce((a, b) -> b).orElse(null);
        // The test fails here if no stuck blade is present.
        assertNotNull(found);
        return found;
    }
}
