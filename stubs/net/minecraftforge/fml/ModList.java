// Stand-in for Forge 1.20.1 (not served here): only the members this mod calls.
package net.minecraftforge.fml;

import java.util.HashSet;
import java.util.Set;

/** Which mods are loaded: the loaded mod itself, and the optional mods the host or a test marks. */
public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Set<String> loaded = new HashSet<>();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        synchronized (loaded) {
            return loaded.contains(modId);
        }
    }

    // host: marks a mod id loaded (true) or not (false), e.g. an optional mod for its compat test.
    public void setLoaded(String modId, boolean isLoaded) {
        synchronized (loaded) {
            if (isLoaded) loaded.add(modId);
            else loaded.remove(modId);
        }
    }
}
