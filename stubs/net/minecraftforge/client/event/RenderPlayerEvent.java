// SKELETON: stand-in not written yet.
package net.minecraftforge.client.event;

public class RenderPlayerEvent {
    public static class Post {
    }
    public static class Pre<T, U> {
    }
}
