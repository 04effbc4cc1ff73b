// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.api.utils.math;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Math helpers. */
public class MathUtils {
    /** Multiplies the pose stack's top by the matrix (and its normal matrix by the matrix's rotation). */
    public static void mulStack(PoseStack poseStack, OpenMatrix4f matrix) {
        Matrix4f m = OpenMatrix4f.toJoml(matrix);
        PoseStack.Pose last = poseStack.m_85850_();
        last.m_252922_().mul(m);
        last.m_252943_().mul(new Matrix3f(m).invert().transpose());
    }

    /**
     * The model matrix of an entity between two ticks: translation by the interpolated position,
     * a turn of -yaw about Y, a turn of -pitch about X, then the scale.
     */
    public static OpenMatrix4f getModelMatrixIntegral(float xPosO, float xPos, float yPosO, float yPos,
            float zPosO, float zPos, float xRotO, float xRot, float yRotO, float yRot, float partialTick,
            float scaleX, float scaleY, float scaleZ) {
        float x = xPosO + (xPos - xPosO) * partialTick;
        float y = yPosO + (yPos - yPosO) * partialTick;
        float z = zPosO + (zPos - zPosO) * partialTick;
        float pitch = xRotO + (xRot - xRotO) * partialTick;
        float yaw = yRotO + (yRot - yRotO) * partialTick;
        Matrix4f m = new Matrix4f().translation(x, y, z)
                .rotateY((float) Math.toRadians(-yaw))
                .rotateX((float) Math.toRadians(-pitch))
                .scale(scaleX, scaleY, scaleZ);
        return OpenMatrix4f.fromJoml(m, new OpenMatrix4f());
    }

    /** The angle (radians, 0..pi) of the rotation between two orientations. */
    public static float getAngleBetween(Quaternionf a, Quaternionf b) {
        float dot = Math.abs(a.x * b.x + a.y * b.y + a.z * b.z + a.w * b.w)
                / (float) Math.sqrt(a.lengthSquared() * b.lengthSquared());
        return 2.0F * (float) Math.acos(Math.min(1.0F, dot));
    }

    /** The angle wrapped to -pi..pi. */
    public static float wrapRadian(float radian) {
        float twoPi = (float) (Math.PI * 2.0);
        float wrapped = radian % twoPi;
        if (wrapped >= Math.PI) wrapped -= twoPi;
        if (wrapped < -Math.PI) wrapped += twoPi;
        return wrapped;
    }

    /** -1, 0 or 1. */
    public static int getSign(float value) {
        return value > 0.0F ? 1 : value < 0.0F ? -1 : 0;
    }
}
