// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

/** A block type with one state (no block properties in this stand-in). */
public class Block {
    private final BlockState defaultState;
    final boolean air;
    final boolean solid;

    // host: a block; air is replaceable and empty, a solid block has full sturdy faces.
    public Block(boolean air, boolean solid) {
        this.air = air;
        this.solid = solid;
        this.defaultState = new BlockState(this);
    }

    public BlockState m_49966_() { return defaultState; } // defaultBlockState

    @Override public String toString() { return "Block{" + BuiltInRegistries.f_256975_.m_7981_(this) + "}"; }

    // Read by BlockState.
    public boolean isAir() { return air; }
    public boolean isSolid() { return solid; }
}
