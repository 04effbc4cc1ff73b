// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

/** Extra data kept at a block position. */
public class BlockEntity {
    private final BlockPos pos;
    private final BlockState state;

    // host: a block entity at a position for a state.
    public BlockEntity(BlockPos pos, BlockState state) {
        this.pos = pos;
        this.state = state;
    }

    public BlockPos m_58899_() { return pos; } // getBlockPos (the level files it by position)

    /** Reads the entity's data. */
    public void m_142466_(CompoundTag tag) {
    }

    /** Writes the entity's data (with its position). */
    public CompoundTag m_187480_() { // saveWithoutMetadata
        return new CompoundTag();
    }
}
