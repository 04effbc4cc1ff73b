// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.api.client.animation;

import java.util.Map;

/** Reads the extra files of an animation. */
public class AnimationSubFileReader {
    /** First-person settings: which model parts are shown (by part name), and the rule for the others. */
    public record PovSettings(Map<String, Boolean> visibilities, boolean visibilityOthers) {}
}
