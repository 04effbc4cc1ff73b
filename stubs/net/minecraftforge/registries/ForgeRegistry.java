// Stand-in for Forge 1.20.1 (not served here): only the members this mod calls.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** The registry behind each IForgeRegistry: insertion-ordered, one id per object. */
class ForgeRegistry<V> implements IForgeRegistry<V> {
    /** Every registry, in the order their register events are posted. */
    static final List<ForgeRegistry<?>> ALL = new ArrayList<>();

    private final ResourceLocation name;
    private final Map<ResourceLocation, V> byKey = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> byValue = new IdentityHashMap<>();

    ForgeRegistry(ResourceLocation name) {
        this.name = name;
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    ResourceLocation name() {
        return name;
    }

    static ForgeRegistry<?> byName(ResourceLocation name) {
        synchronized (ALL) {
            for (ForgeRegistry<?> registry : ALL) {
                if (registry.name.equals(name)) return registry;
            }
        }
        return null;
    }

    @Override
    public synchronized ResourceLocation getKey(V value) {
        return byValue.get(value);
    }

    @Override
    public synchronized V getValue(ResourceLocation key) {
        return byKey.get(key);
    }

    synchronized boolean containsKey(ResourceLocation key) {
        return byKey.containsKey(key);
    }

    @Override
    public synchronized void register(ResourceLocation key, V value) {
        // This stub never locks, so registering always goes through here; Forge throws an
        // IllegalStateException once a registry is locked.
        if (value == null) throw new IllegalArgumentException("null value for " + key + " in " + name);
        if (byKey.containsKey(key)) throw new IllegalStateException("duplicate id " + key + " in " + name);
        if (byValue.containsKey(value)) {
            throw new IllegalStateException(key + ": object already registered as " + byValue.get(value) + " in " + name);
        }
        byKey.put(key, value);
        byValue.put(value, key);
    }

    @Override
    public synchronized Set<ResourceLocation> getKeys() {
        // The result is a snapshot copy taken now, while Forge returns a read-only view that
        // follows later registrations.
        return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(byKey.keySet()));
    }

    @Override
    public String toString() {
        return "Registry[" + name + "]";
    }
}
