// SKELETON: stand-in not written yet.
package net.minecraftforge.client.event;

public class ScreenEvent {
    public static class Init {
        public static class Post {
        }
    }
    public static class KeyPressed {
        public static class Pre<T, U> {
        }
    }
    public static class MouseButtonPressed {
        public static class Pre<T, U> {
        }
    }
    public static class MouseDragged {
        public static class Pre<T, U> {
        }
    }
    public static class Render {
        public static class Post {
        }
    }
}
