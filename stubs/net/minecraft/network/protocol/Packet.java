// SKELETON: stand-in not written yet.
package net.minecraft.network.protocol;

public class Packet<T> {
}
