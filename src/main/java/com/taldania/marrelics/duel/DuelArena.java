package com.taldania.marrelics.duel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The wall of a War Helmet duel: a ring of barrier blocks around a centre, raised on build and put
 * back on restore. The replaced blocks are also written to DuelArenaSavedData, so a crash or
 * restart during a duel cannot leave the wall standing.
 */
public final class DuelArena {

    /** One replaced block: its state and, when it had one, its block entity data. */
    public static final class BlockSnapshot {
        public final BlockState state;
        @Nullable
        public final CompoundTag nbt;

        public BlockSnapshot(BlockState state, @Nullable CompoundTag nbt) {
            this.state = state;
            this.nbt = nbt;
        }
    }

    private DuelArena() {
    }

    /**
     * Raises the wall: every block on the circle of the given radius, from the centre's height up
     * to wallHeight blocks, becomes a barrier. The replaced blocks are returned and
     * saved under the arena id before anything is changed.
     */
    public static Map<BlockPos, BlockSnapshot> build(ServerLevel level, UUID arenaId, BlockPos centre,
                                                     int radius, int wallHeight) {
        // The iteration order of wall() is kept, so build raises and restore replaces the blocks
        // in the same order.
        Map<BlockPos, BlockSnapshot> original = new LinkedHashMap<>();
        for (BlockPos pos : wall(centre, radius, wallHeight)) {
            BlockState state = level.m_8055_(pos);
            BlockEntity be = level.m_7702_(pos);
            // The snapshot is taken before anything in the level changes, so it holds the blocks
            // as they stood.
            original.put(pos, new BlockSnapshot(state, be == null ? null : be.m_187480_()));
        }
        // Saved first: if the server stops between here and restore, restoreAllArenas puts the
        // blocks back on the next start.
        DuelArenaSavedData.get(level).saveArena(arenaId, original, level);
        BlockState barrier = Blocks.f_50375_.m_49966_();
        for (BlockPos pos : original.keySet()) {
            // Block entities are removed first so their contents are not dropped into the arena.
            level.m_46747_(pos);
            level.m_7731_(pos, barrier, 3);
        }
        return original;
    }

    /**
     * Puts back the blocks a build replaced, with their block entity data, and forgets the saved
     * backup.
     */
    public static void restore(ServerLevel level, UUID arenaId, Map<BlockPos, BlockSnapshot> original) {
        for (Map.Entry<BlockPos, BlockSnapshot> entry : original.entrySet()) {
            BlockPos pos = entry.getKey();
            BlockSnapshot snapshot = entry.getValue();
            // The state goes back first, so the block entity that state creates is the one that
            // loads the saved data. If the restored state has no block entity, the saved data is
            // dropped.
            level.m_7731_(pos, snapshot.state, 3);
            if (snapshot.nbt != null) {
                BlockEntity be = level.m_7702_(pos);
                if (be != null) {
                    be.m_142466_(snapshot.nbt);
                }
            }
        }
        // Reached only after every block is back. If the loop throws partway, the backup remains
        // for restoreAllArenas.
        DuelArenaSavedData.get(level).removeArena(arenaId);
    }

    /**
     * Positions of the wall: for each layer, the blocks whose horizontal distance from the centre
     * rounds to the radius, so the ring is closed without gaps.
     */
    private static Iterable<BlockPos> wall(BlockPos centre, int radius, int wallHeight) {
        // Used as an ordered set; a position found twice is kept once.
        Map<BlockPos, Boolean> ring = new LinkedHashMap<>();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Example with radius 3: (3,1) lies at 3.16 and (2,2) at 2.83, so both are in;
                // (3,2) lies at 3.61 and is out. Radius 0 gives only the centre column.
                double distance = Math.sqrt(dx * dx + dz * dz);
                if (Math.abs(distance - radius) > 0.5D) continue;
                // A wallHeight of 0 or less gives an empty wall, so build replaces nothing.
                for (int dy = 0; dy < wallHeight; dy++) {
                    ring.put(centre.m_7918_(dx, dy, dz), Boolean.TRUE);
                }
            }
        }
        return ring.keySet();
    }
}
