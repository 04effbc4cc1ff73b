// SKELETON: stand-in not written yet.
package net.minecraft.world.level;

public class Level {
}
