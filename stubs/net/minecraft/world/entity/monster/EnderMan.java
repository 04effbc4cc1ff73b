// SKELETON: stand-in not written yet.
package net.minecraft.world.entity.monster;

public class EnderMan {
}
