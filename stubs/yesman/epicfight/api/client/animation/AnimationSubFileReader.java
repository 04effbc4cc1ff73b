// SKELETON: stand-in not written yet.
package yesman.epicfight.api.client.animation;

public class AnimationSubFileReader {
    public static class PovSettings {
    }
}
