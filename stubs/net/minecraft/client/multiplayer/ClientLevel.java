// SKELETON: stand-in not written yet.
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
