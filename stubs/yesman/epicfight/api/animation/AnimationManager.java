// SKELETON: stand-in not written yet.
package yesman.epicfight.api.animation;

public class AnimationManager {
    public static class AnimationAccessor<T> {
    }
    public static class AnimationRegistryEvent {
    }
}
