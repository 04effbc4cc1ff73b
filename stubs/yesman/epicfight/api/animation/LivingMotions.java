// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.api.animation;

/** What a living entity is doing, which picks its looping animation. */
public enum LivingMotions {
    /**
     * Fewer motions than Epic Fight's enum.
     */
    IDLE, WALK, RUN, CHASE, SNEAK, KNEEL, JUMP, FALL
}
