// SKELETON: stand-in not written yet.
package net.minecraftforge.fml.common;

public @interface Mod {
    public class EventBusSubscriber {
        public static class Bus {
        }
    }
}
