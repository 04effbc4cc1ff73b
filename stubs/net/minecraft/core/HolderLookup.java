// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.core;

/** A lookup of registry entries. */
public interface HolderLookup<T> extends HolderGetter<T> {
}
