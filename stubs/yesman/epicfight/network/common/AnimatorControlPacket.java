// SKELETON: stand-in not written yet.
package yesman.epicfight.network.common;

public class AnimatorControlPacket {
    public static class Action {
    }
}
