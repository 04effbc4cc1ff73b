// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.api.utils.math;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/** A mutable float 3-vector. */
public class Vec3f {
    public static final Vec3f ZERO = new Vec3f(0.0F, 0.0F, 0.0F);
    public static final Vec3f Y_AXIS = new Vec3f(0.0F, 1.0F, 0.0F);
    public static final Vec3f Z_AXIS = new Vec3f(0.0F, 0.0F, 1.0F);

    public float x;
    public float y;
    public float z;

    public Vec3f() {
    }

    public Vec3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3f set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public Vec3f set(Vec3f v) {
        return set(v.x, v.y, v.z);
    }

    /** Adds a Minecraft vector. */
    public Vec3f add(Vec3 v) {
        return set(x + (float) v.f_82479_, y + (float) v.f_82480_, z + (float) v.f_82481_);
    }

    public Vec3f scale(float factor) {
        return set(x * factor, y * factor, z * factor);
    }

    public float length() {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    /** Scales to length 1 (a zero vector stays zero). */
    public Vec3f normalize() {
        float length = length();
        return length > 0.0F ? scale(1.0F / length) : this;
    }

    /** dest = a + b. */
    public static Vec3f add(Vec3f a, Vec3f b, Vec3f dest) {
        return dest.set(a.x + b.x, a.y + b.y, a.z + b.z);
    }

    /** dest = a - b. */
    public static Vec3f sub(Vec3f a, Vec3f b, Vec3f dest) {
        return dest.set(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    public static float dot(Vec3f a, Vec3f b) {
        return a.x * b.x + a.y * b.y + a.z * b.z;
    }

    /** dest = the mean of the vectors (zero for none). */
    public static Vec3f average(List<Vec3f> vectors, Vec3f dest) {
        dest.set(0.0F, 0.0F, 0.0F);
        for (Vec3f v : vectors) {
            dest.set(dest.x + v.x, dest.y + v.y, dest.z + v.z);
        }
        return vectors.isEmpty() ? dest : dest.scale(1.0F / vectors.size());
    }
}
