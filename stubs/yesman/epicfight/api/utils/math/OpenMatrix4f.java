// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.api.utils.math;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * A 4x4 float matrix. Fields are named m&lt;column&gt;&lt;row&gt; (as in JOML): a point (x, y, z) maps
 * to x' = m00*x + m10*y + m20*z + m30, and m30..m32 hold the translation.
 */
public class OpenMatrix4f {
    public float m00 = 1, m01, m02, m03;
    public float m10, m11 = 1, m12, m13;
    public float m20, m21, m22 = 1, m23;
    public float m30, m31, m32, m33 = 1;

    /** The identity. */
    public OpenMatrix4f() {
    }

    /** A copy of {@code src}. */
    public OpenMatrix4f(OpenMatrix4f src) {
        load(src);
    }

    /** Copies {@code src} into this matrix. */
    public OpenMatrix4f load(OpenMatrix4f src) {
        m00 = src.m00; m01 = src.m01; m02 = src.m02; m03 = src.m03;
        m10 = src.m10; m11 = src.m11; m12 = src.m12; m13 = src.m13;
        m20 = src.m20; m21 = src.m21; m22 = src.m22; m23 = src.m23;
        m30 = src.m30; m31 = src.m31; m32 = src.m32; m33 = src.m33;
        return this;
    }

    /** this = this * right. */
    public OpenMatrix4f mulBack(OpenMatrix4f right) {
        return mul(this, right, this);
    }

    /** this = left * this. */
    public OpenMatrix4f mulFront(OpenMatrix4f left) {
        return mul(left, this, this);
    }

    /** this = this * (rotation of {@code degrees} about {@code axis}). */
    public OpenMatrix4f rotateDeg(float degrees, Vec3f axis) {
        return mulBack(createRotatorDeg(degrees, axis));
    }

    /** Writes the rotation part (scale removed) into {@code dest}. */
    public Quaternionf toQuaternion(Quaternionf dest) {
        return toJoml(this).getNormalizedRotation(dest);
    }

    /** Writes the length of each basis axis (the scale) into {@code dest}. */
    public Vec3f toScaleVector(Vec3f dest) {
        dest.x = (float) Math.sqrt(m00 * m00 + m01 * m01 + m02 * m02);
        dest.y = (float) Math.sqrt(m10 * m10 + m11 * m11 + m12 * m12);
        dest.z = (float) Math.sqrt(m20 * m20 + m21 * m21 + m22 * m22);
        return dest;
    }

    /** {@code size} identity matrices. */
    public static OpenMatrix4f[] allocateMatrixArray(int size) {
        OpenMatrix4f[] array = new OpenMatrix4f[size];
        for (int i = 0; i < size; i++) {
            array[i] = new OpenMatrix4f();
        }
        return array;
    }

    /** A rotation of {@code degrees} about {@code axis}. */
    public static OpenMatrix4f createRotatorDeg(float degrees, Vec3f axis) {
        Matrix4f rotation = new Matrix4f().rotation((float) Math.toRadians(degrees), axis.x, axis.y, axis.z);
        return fromJoml(rotation, new OpenMatrix4f());
    }

    /** dest = inverse of src. */
    public static OpenMatrix4f invert(OpenMatrix4f src, OpenMatrix4f dest) {
        return fromJoml(toJoml(src).invert(), dest);
    }

    /** dest = left * right. */
    public static OpenMatrix4f mul(OpenMatrix4f left, OpenMatrix4f right, OpenMatrix4f dest) {
        return fromJoml(toJoml(left).mul(toJoml(right)), dest);
    }

    /** dest = a translation by (x, y, z). */
    public static OpenMatrix4f ofTranslation(float x, float y, float z, OpenMatrix4f dest) {
        dest.load(new OpenMatrix4f());
        dest.m30 = x;
        dest.m31 = y;
        dest.m32 = z;
        return dest;
    }

    /** dest = the direction {@code v} turned by the matrix (translation not applied). */
    public static Vec3f transform3v(OpenMatrix4f matrix, Vec3f v, Vec3f dest) {
        float x = matrix.m00 * v.x + matrix.m10 * v.y + matrix.m20 * v.z;
        float y = matrix.m01 * v.x + matrix.m11 * v.y + matrix.m21 * v.z;
        float z = matrix.m02 * v.x + matrix.m12 * v.y + matrix.m22 * v.z;
        dest.x = x;
        dest.y = y;
        dest.z = z;
        return dest;
    }

    // The same matrix as JOML (used by the stand-ins).
    public static Matrix4f toJoml(OpenMatrix4f m) {
        return new Matrix4f(m.m00, m.m01, m.m02, m.m03, m.m10, m.m11, m.m12, m.m13,
                m.m20, m.m21, m.m22, m.m23, m.m30, m.m31, m.m32, m.m33);
    }

    // Copies a JOML matrix into dest (used by the stand-ins).
    public static OpenMatrix4f fromJoml(Matrix4f m, OpenMatrix4f dest) {
        dest.m00 = m.m00(); dest.m01 = m.m01(); dest.m02 = m.m02(); dest.m03 = m.m03();
        dest.m10 = m.m10(); dest.m11 = m.m11(); dest.m12 = m.m12(); dest.m13 = m.m13();
        dest.m20 = m.m20(); dest.m21 = m.m21(); dest.m22 = m.m22(); dest.m23 = m.m23();
        dest.m30 = m.m30(); dest.m31 = m.m31(); dest.m32 = m.m32(); dest.m33 = m.m33();
        return dest;
    }
}
