/*
 * Checks that the War Helmet's duel walls the wearer and a nearby foe into an arena, duel-locks
 * the wearer, and puts the replaced blocks back. startDuel places a known block at WALL, spawns a
 * foe three blocks away, then equips the helmet and casts. The arena's radius of 5 puts WALL on
 * its edge. The second test posts ServerStoppedEvent mid-duel and checks that the walls come back
 * on the next tick from the saved arenas. barriers counts barrier entities that have not been
 * removed.
 */
package com.taldania.marrelics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldania.marrelics.client.DuelLockClientState;
import com.taldania.marrelics.duel.DuelArenaBarrierEntity;
import com.taldania.marrelics.event.WarHelmetEventHandler;
import com.taldania.marrelics.items.WarHelmetItem;
import com.taldania.marrelics.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStoppedEvent;
import org.junit.jupiter.api.Test;

/**
 * J08: the War Helmet duel walls the wearer and the foe in sight into an arena, duel-locks the
 * wearer until it ends, then puts the replaced blocks back.
 */
class J08WarHelmetTest extends ModTestBase {
    // Player at (0.5, 0, 0.5), foe at (0.5, 0, 3.5): the arena's centre is (0, 0, 2), radius 5.
    private static final BlockPos WALL = new BlockPos(5, 0, 2);

    /**
     * A duration of 3 seconds means the duel ends within the 2 + 58 = 60 ticks the first test
     * waits.
     */
    private ItemStack helmet() {
        ItemStack stack = TestKit.relic(ModItems.WAR_HELMET.get(), 1);
        TestKit.stat(stack, "duel", "radius", 5.0D);
        TestKit.stat(stack, "duel", "duration", 3.0D);
        return stack;
    }

    private void startDuel(ItemStack helmet) {
        tick(1); // the server's first tick puts back walls saved by an earlier run
        // This block is what the arena replaces and what must be back when the duel ends.
        game.level().m_7731_(WALL, Blocks.f_49993_.m_49966_(), 3);
        TestKit.foe(game.level(), 0.5D, 3.5D);
        TestKit.equip(game.player(), "head", helmet);
        TestKit.cast(game.player(), ModItems.WAR_HELMET.get(), "duel");
    }

    @Test
    void j08_duelRaisesTheArenaLocksTheWearerAndRestoresTheBlocksAtTheEnd() {
        ItemStack helmet = helmet();
        startDuel(helmet);
        // Straight after the cast the server lock is on. WALL and the block three above it are
        // both arena blocks, there is one barrier, and the duel's cooldown has started.
        assertTrue(WarHelmetEventHandler.isDuelLocked(game.player().m_20148_()));
        assertEquals(Blocks.f_50375_, block(WALL));
        assertEquals(Blocks.f_50375_, block(WALL.m_7918_(0, 3, 0)));
        assertEquals(1, barriers());
        assertTrue(((WarHelmetItem) helmet.m_41720_()).isAbilityOnCooldown(helmet, "duel"));
        tick(2);
        assertTrue(DuelLockClientState.isLocalPlayerDuelLocked());
        assertEquals(Blocks.f_50375_, block(WALL));

        // After 60 ticks in total the lock is off. WALL holds the block placed in startDuel and
        // the spot above holds its earlier block, so each position gets back what it held.
        tick(58);
        assertFalse(WarHelmetEventHandler.isDuelLocked(game.player().m_20148_()));
        assertEquals(Blocks.f_49993_, block(WALL));
        assertEquals(Blocks.f_50016_, block(WALL.m_7918_(0, 3, 0)));
        assertEquals(0, barriers());
        tick(2);
        // The client's lock flag clears a couple of ticks after the server's.
        assertFalse(DuelLockClientState.isLocalPlayerDuelLocked());
    }

    @Test
    void j08_aWallLeftByAStoppedServerComesBackFromTheSavedArenas() {
        startDuel(helmet());
        // The server stops mid-duel: the running duel is forgotten, its backup stays saved.
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(game.server()));
        // Straight after the stop the wall still stands; it is put back on the following tick.
        assertEquals(Blocks.f_50375_, block(WALL));
        tick(1);
        assertEquals(Blocks.f_49993_, block(WALL));
        // The position above WALL is also back to the block it held before the duel.
        assertEquals(Blocks.f_50016_, block(WALL.m_7918_(0, 1, 0)));
    }

    private Block block(BlockPos pos) {
        return game.level().m_8055_(pos).m_60734_();
    }

    private long barriers() {
        // Removed barriers are excluded so the count falls to 0 once the arena is taken down.
        return game.level().entities().stream().filter(e -> e instanceof DuelArenaBarrierEntity && !e.m_213877_()).count();
    }
}
