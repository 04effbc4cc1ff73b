// SKELETON: stand-in not written yet.
package net.minecraft.sounds;

public class SoundEvents {
}
