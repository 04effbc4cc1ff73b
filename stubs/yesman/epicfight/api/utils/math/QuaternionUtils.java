// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.api.utils.math;

import org.joml.Quaternionf;

/** Rotations about the axes. */
public class QuaternionUtils {
    /** Positive Y axis. */
    public static final Axis YP = degrees -> new Quaternionf().rotationY((float) Math.toRadians(degrees));

    /** An axis that gives rotations about itself. */
    public interface Axis {
        Quaternionf rotationDegrees(float degrees);
    }
}
