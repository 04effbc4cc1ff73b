// SKELETON: stand-in not written yet.
package net.minecraft.world.level.block;

public class Blocks {
}
