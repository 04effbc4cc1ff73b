// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.api.animation.types;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.property.AnimationEvent;
import yesman.epicfight.gameasset.Armatures;

/**
 * An animation, named by its accessor: transition time, whether it loops, the armature it is for
 * and its events. It carries no keyframes here.
 */
public class StaticAnimation {
    private final float transitionTime;
    private final boolean repeat;
    private final AnimationManager.AnimationAccessor<? extends StaticAnimation> accessor;
    private final Armatures.ArmatureAccessor<?> armature;
    private final List<AnimationEvent> events = new ArrayList<>();

    public StaticAnimation(float transitionTime, boolean repeat,
            AnimationManager.AnimationAccessor<? extends StaticAnimation> accessor, Armatures.ArmatureAccessor<?> armature) {
        this.transitionTime = transitionTime;
        this.repeat = repeat;
        this.accessor = accessor;
        this.armature = armature;
    }

    // The events, in the order added (read by the Animator).
    public List<AnimationEvent> getEvents() {
        return Collections.unmodifiableList(events);
    }

    /** Adds events to the animation. */
    public StaticAnimation addEvents(AnimationEvent... events) {
        this.events.addAll(Arrays.asList(events));
        return this;
    }
}
