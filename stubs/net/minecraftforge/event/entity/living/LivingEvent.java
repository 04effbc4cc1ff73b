// SKELETON: stand-in not written yet.
package net.minecraftforge.event.entity.living;

public class LivingEvent {
    public static class LivingTickEvent {
    }
}
