// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.api.animation.property;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** Something an animation does at a time, or during a period, of its play (on one side). */
public abstract class AnimationEvent {
    private final E0 action;
    private final Side side;

    private AnimationEvent(E0 action, Side side) {
        this.action = action;
        this.side = side;
    }

    // Fires when due between two times of the animation (seconds) on this side (called by the Animator).
    public void fireIfDue(LivingEntityPatch<?> entitypatch,
            AnimationManager.AnimationAccessor<? extends StaticAnimation> animation, float before, float now,
            boolean clientSide) {
        boolean sideMatches = side == Side.BOTH || (side == Side.CLIENT) == clientSide;
        if (sideMatches && due(before, now)) {
            action.fire(entitypatch, animation, new Object[0]);
        }
    }

    abstract boolean due(float before, float now);

    /** The action: the playing entity's patch, the animation, and extra parameters. */
    @FunctionalInterface
    public interface E0 {
        void fire(LivingEntityPatch<?> entitypatch, AnimationManager.AnimationAccessor<? extends StaticAnimation> animation,
                Object[] params);
    }

    /** Where the event runs. */
    public enum Side {
        CLIENT, SERVER, BOTH
    }

    /** Fires at one time (seconds into the animation). */
    public static class InTimeEvent extends AnimationEvent {
        private final float time;

        private InTimeEvent(float time, E0 action, Side side) {
            super(action, side);
            this.time = time;
        }

        public static InTimeEvent create(float time, E0 action, Side side) {
            return new InTimeEvent(time, action, side);
        }

        @Override
        boolean due(float before, float now) {
            return before <= time && time < now;
        }
    }

    /** Fires on every tick between two times (seconds into the animation). */
    public static class InPeriodEvent extends AnimationEvent {
        private final float start;
        private final float end;

        private InPeriodEvent(float start, float end, E0 action, Side side) {
            super(action, side);
            this.start = start;
            this.end = end;
        }

        public static InPeriodEvent create(float start, float end, E0 action, Side side) {
            return new InPeriodEvent(start, end, action, side);
        }

        @Override
        boolean due(float before, float now) {
            return now > start && before < end;
        }
    }
}
