// SKELETON: stand-in not written yet.
package net.minecraft.world.effect;

public class MobEffectInstance {
}
