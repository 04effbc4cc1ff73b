// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package com.mojang.math;

import org.joml.Quaternionf;

/** A rotation axis: turns an angle into a quaternion. */
@FunctionalInterface
public interface Axis {
    /** XP: positive X. */
    Axis f_252529_ = rad -> new Quaternionf().rotationX(rad);
    /** YP: positive Y. */
    Axis f_252436_ = rad -> new Quaternionf().rotationY(rad);
    /** ZP: positive Z. */
    Axis f_252403_ = rad -> new Quaternionf().rotationZ(rad);

    /** rotation(radians). */
    Quaternionf m_252961_(float radians);

    /** rotationDegrees. */
    default Quaternionf m_252977_(float degrees) {
        return m_252961_((float) Math.toRadians(degrees));
    }
}
