// SKELETON: stand-in not written yet.
package net.minecraft.world.entity.player;

public class Player {
}
