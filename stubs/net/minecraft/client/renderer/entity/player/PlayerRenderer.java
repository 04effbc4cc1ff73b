// SKELETON: stand-in not written yet.
package net.minecraft.client.renderer.entity.player;

public class PlayerRenderer {
}
