// SKELETON: stand-in not written yet.
package net.minecraft.world.entity;

public class Mob {
}
