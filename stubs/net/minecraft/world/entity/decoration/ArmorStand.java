// SKELETON: stand-in not written yet.
package net.minecraft.world.entity.decoration;

public class ArmorStand {
}
