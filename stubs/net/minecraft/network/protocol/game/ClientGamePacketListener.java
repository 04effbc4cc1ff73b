// SKELETON: stand-in not written yet.
package net.minecraft.network.protocol.game;

public class ClientGamePacketListener {
}
