// Stand-in for Forge 1.20.1 (not served here): only the members this mod calls.
package net.minecraftforge.registries;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** A registry: objects by their id, and ids by object. */
public interface IForgeRegistry<V> {
    /** The id of a registered object, or null. */
    ResourceLocation getKey(V value);

    /** The object registered under an id, or null. */
    V getValue(ResourceLocation key);

    // host: registers an object (vanilla stand-ins put their constants in, e.g. minecraft:zombie).
    void register(ResourceLocation key, V value);

    // host: every registered id, in registration order.
    Set<ResourceLocation> getKeys();
}
