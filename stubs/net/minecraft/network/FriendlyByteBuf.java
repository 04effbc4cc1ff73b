// SKELETON: stand-in not written yet.
package net.minecraft.network;

public class FriendlyByteBuf {
}
