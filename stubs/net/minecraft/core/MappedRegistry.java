// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * A registry kept in maps, with an optional loader for data-driven entries: an id asked for but
 * not registered is handed to the loader (damage types read from data/&lt;ns&gt;/damage_type/*.json).
 */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    @Nullable private final Function<ResourceLocation, T> loader;

    // host: a registry under a key; the loader (may be null) makes entries asked for but not registered.
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, @Nullable Function<ResourceLocation, T> loader) {
        this.key = key;
        this.loader = loader;
    }

    // host: registers a value under an id.
    public Holder.Reference<T> register(ResourceLocation id, T value) {
        Holder.Reference<T> ref = new Holder.Reference<>(ResourceKey.m_135785_(key, id), value);
        byId.put(id, ref);
        byValue.put(value, ref);
        return ref;
    }

    @Nullable
    public ResourceLocation m_7981_(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.m_205785_().m_135782_();
    }

    public Optional<Holder.Reference<T>> m_254902_(ResourceKey<T> k) {
        Holder.Reference<T> ref = byId.get(k.m_135782_());
        // Unlike 1.20.1, whose registries are frozen once loaded, a lookup here can add an entry.
        if (ref == null && loader != null) {
            T value = loader.apply(k.m_135782_());
            if (value != null) ref = register(k.m_135782_(), value);
        }
        return Optional.ofNullable(ref);
    }

    public ResourceKey<? extends Registry<T>> m_123023_() {
        return key;
    }
}
