// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.network.protocol;

/** A packet handled by a listener of type T. */
public interface Packet<T> {
}
