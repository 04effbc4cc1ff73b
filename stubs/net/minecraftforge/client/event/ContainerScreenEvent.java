// SKELETON: stand-in not written yet.
package net.minecraftforge.client.event;

public class ContainerScreenEvent {
    public static class Render {
        public static class Foreground {
        }
    }
}
