// SKELETON: stand-in not written yet.
package net.minecraft.world.level.block.entity;

public class BlockEntity {
}
