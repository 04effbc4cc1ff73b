// SKELETON: stand-in not written yet.
package yesman.epicfight.api.animation.property;

public class AnimationEvent {
    public static class InPeriodEvent {
    }
    public static class InTimeEvent {
    }
    public static class Side {
    }
}
