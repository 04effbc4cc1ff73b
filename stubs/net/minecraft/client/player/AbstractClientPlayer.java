// SKELETON: stand-in not written yet.
package net.minecraft.client.player;

public class AbstractClientPlayer {
}
