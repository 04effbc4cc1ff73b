// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * A level's saved data by name. Kept in memory: the "disk" is a map of the tags last written by
 * {@link #m_78151_()}; data not yet loaded is read from it, else created.
 */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, CompoundTag> disk;

    // host: a storage over a "disk" map (share the map to simulate a restart).
    public DimensionDataStorage(Map<String, CompoundTag> disk) {
        this.disk = disk;
    }

    /** The data under a name: cached, else loaded from the disk, else created. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            CompoundTag saved = disk.get(name);
            data = saved != null ? load.apply(saved.m_128469_("data").m_6426_()) : create.get();
            cache.put(name, data);
        }
        return (T) data;
    }

    /** Writes every dirty data to the disk. */
    public void m_78151_() {
        cache.forEach((name, data) -> {
            if (data.m_77764_()) {
                CompoundTag file = new CompoundTag();
                // No DataVersion is written and nothing is upgraded on load here, unlike
                // Minecraft.
                file.m_128365_("data", data.m_7176_(new CompoundTag()));
                disk.put(name, file);
                data.m_77760_(false);
            }
        });
    }
}
