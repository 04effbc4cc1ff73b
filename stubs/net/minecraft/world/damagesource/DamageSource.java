// SKELETON: stand-in not written yet.
package net.minecraft.world.damagesource;

public class DamageSource {
}
