// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.level.saveddata;

import net.minecraft.nbt.CompoundTag;

/** Data saved with a level, written out by its DimensionDataStorage when dirty. */
public abstract class SavedData {
    private boolean dirty;

    public SavedData() {
    }

    /** Writes the data into the tag and returns it. */
    public abstract CompoundTag m_7176_(CompoundTag tag);

    public void m_77762_() { m_77760_(true); } // setDirty

    public void m_77760_(boolean dirty) { this.dirty = dirty; } // setDirty(boolean) (the storage clears it)

    public boolean m_77764_() { return dirty; } // isDirty (read by the storage)
}
