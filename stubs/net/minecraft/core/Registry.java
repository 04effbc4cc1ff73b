// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.core;

import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A registry: values by id (see MappedRegistry for the plain implementation). */
public interface Registry<T> extends HolderLookup<T> {
    /** The id of a value, or null. */
    @Nullable
    ResourceLocation m_7981_(T value);

    /** The entry under a key; fails when there is none. */
    default Holder.Reference<T> m_246971_(ResourceKey<T> key) {
        return m_254902_(key).orElseThrow(() -> new IllegalStateException("Missing key in " + m_123023_() + ": " + key));
    }

    ResourceKey<? extends Registry<T>> m_123023_(); // key
}
