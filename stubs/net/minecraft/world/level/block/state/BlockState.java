// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;

/** A block state: its block (blocks have no properties here). */
public class BlockState {
    private final Block block;

    // Made by Block for its default state.
    public BlockState(Block block) {
        this.block = block;
    }

    public Block m_60734_() { return block; } // getBlock
    public boolean m_60713_(Block b) { return block == b; } // is
    public boolean m_60795_() { return block.isAir(); } // isAir
    public boolean m_247087_() { return block.isAir(); } // canBeReplaced
    public FluidState m_60819_() { return FluidState.EMPTY; } // getFluidState
    /**
     * Ignores level, position and face here; Minecraft tests the collision shape of that face.
     */
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) { return block.isSolid(); } // isFaceSturdy

    @Override public String toString() { return block.toString(); }
}
