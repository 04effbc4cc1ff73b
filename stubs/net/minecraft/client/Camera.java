// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Where the view is: the camera entity's eye, looking along its rotation. */
public class Camera {
    private Vec3 position = new Vec3(0, 0, 0);
    private boolean detached;
    private final Vector3f forwards = new Vector3f(0, 0, 1);
    private final Vector3f up = new Vector3f(0, 1, 0);
    private final Vector3f left = new Vector3f(1, 0, 0);

    Camera() {
    }

    /** setup: follows the entity's eye (partial tick between its old and new position). */
    void setup(Entity entity, boolean detached, float partialTick) {
        this.detached = detached;
        // A detached camera stays at the eye here; Minecraft moves a third-person camera up to
        // four blocks back.
        Vec3 eye = entity.m_20318_(partialTick).m_82520_(0, entity.m_20192_(), 0);
        this.position = eye;
        float yRot = entity.m_146908_(), xRot = entity.m_146909_();
        Quaternionf rotation = new Quaternionf().rotationYXZ(-yRot * ((float) Math.PI / 180F),
                xRot * ((float) Math.PI / 180F), 0.0F);
        forwards.set(0, 0, 1).rotate(rotation);
        up.set(0, 1, 0).rotate(rotation);
        left.set(1, 0, 0).rotate(rotation);
    }

    /** getPosition. */
    public Vec3 m_90583_() {
        return position;
    }

    /** isDetached: third person. */
    public boolean m_90594_() {
        return detached;
    }

    /** getLookVector. */
    public Vector3f m_253058_() {
        return forwards;
    }

    /** getUpVector. */
    public Vector3f m_253028_() {
        return up;
    }

    /** getLeftVector. */
    public Vector3f m_252775_() {
        return left;
    }
}
