// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.api.animation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import yesman.epicfight.api.animation.types.StaticAnimation;

/**
 * Plays an entity's animations. Animations carry no keyframes here, so the pose is the rest pose;
 * what was played, in order, is recorded, and the playing animation's events fire as its time passes
 * (one tick = 0.05 s, not while hard-paused).
 */
public class Animator {
    private final List<AnimationManager.AnimationAccessor<? extends StaticAnimation>> played = new ArrayList<>();
    private AnimationManager.AnimationAccessor<? extends StaticAnimation> current;
    private float elapsed;
    private boolean hardPaused;

    /** The current pose. */
    public Pose getPose(float partialTicks) {
        return new Pose();
    }

    // Plays an animation (called by the entity patch).
    public void playAnimation(AnimationManager.AnimationAccessor<? extends StaticAnimation> animation, float transitionTime) {
        played.add(animation);
        current = animation;
        elapsed = 0.0F;
    }

    // Advances the playing animation by a tick and fires its due events (called by EpicFightCapabilities).
    public void tick(yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch<?> patch, boolean clientSide) {
        if (hardPaused || current == null || current.get() == null) {
            return;
        }
        float before = elapsed;
        elapsed += 0.05F;
        for (yesman.epicfight.api.animation.property.AnimationEvent event : current.get().getEvents()) {
            event.fireIfDue(patch, current, before, elapsed, clientSide);
        }
    }

    // Holds or releases the animator (called by the entity patch).
    public void setHardPaused(boolean hardPaused) {
        this.hardPaused = hardPaused;
    }

    // host: the animations played so far, oldest first.
    public List<AnimationManager.AnimationAccessor<? extends StaticAnimation>> played() {
        return Collections.unmodifiableList(played);
    }

    // host: whether the animator is hard-paused.
    public boolean isHardPaused() {
        return hardPaused;
    }
}
