// SKELETON: stand-in not written yet.
package net.minecraft.world.level.pathfinder;

public class BlockPathTypes {
}
