// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.network.syncher;

/** The kind of value a synched entity data slot holds (reached through {@link EntityDataSerializers}). */
public interface EntityDataSerializer<T> {
}
