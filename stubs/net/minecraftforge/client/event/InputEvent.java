// SKELETON: stand-in not written yet.
package net.minecraftforge.client.event;

public class InputEvent {
    public static class InteractionKeyMappingTriggered {
    }
    public static class Key {
    }
}
