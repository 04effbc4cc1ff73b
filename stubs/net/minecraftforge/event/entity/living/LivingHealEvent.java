// SKELETON: stand-in not written yet.
package net.minecraftforge.event.entity.living;

public class LivingHealEvent {
}
