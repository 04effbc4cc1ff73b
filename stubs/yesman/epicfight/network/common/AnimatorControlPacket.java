// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.network.common;

/** Controls an entity's animator. */
public class AnimatorControlPacket {
    /** What to do with the animator. */
    public enum Action {
        /** Stop the animator in place (or, when released, let it run again). */
        HARD_PAUSE
    }
}
