// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;

/** The registries of a server, by registry key. */
public class RegistryAccess {
    private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();

    // host: an access holding the given registries.
    public RegistryAccess(Registry<?>... registries) {
        for (Registry<?> r : registries) this.registries.put(r.m_123023_(), r);
    }

    /** The registry under a key; fails when there is none. */
    @SuppressWarnings("unchecked")
    public <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
        Registry<?> r = registries.get(key);
        if (r == null) throw new IllegalStateException("Missing registry: " + key);
        return (Registry<E>) r;
    }
}
