// SKELETON: stand-in not written yet.
package net.minecraft.world.entity.projectile;

public class ThrownTrident {
}
