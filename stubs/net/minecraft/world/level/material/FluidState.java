// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.level.material;

/** The fluid in a block. This stand-in's blocks hold no fluid. */
public final class FluidState {
    // The empty fluid state (the only one here).
    public static final FluidState EMPTY = new FluidState();

    private FluidState() {
    }

    public boolean m_76178_() { return true; } // isEmpty
}
