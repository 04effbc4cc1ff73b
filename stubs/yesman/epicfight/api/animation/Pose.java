// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.api.animation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import yesman.epicfight.api.utils.math.OpenMatrix4f;

/**
 * A pose: for each named joint, a transform applied on top of its rest transform (translation,
 * rotation, scale). A joint the pose does not name stays at rest.
 */
public class Pose {
    private final Map<String, Part> parts = new HashMap<>();

    private record Part(Vector3f translation, Quaternionf rotation, Vector3f scale) {}

    /** Blends two poses joint by joint (translation and scale linearly, rotation by slerp). */
    public static Pose interpolatePose(Pose from, Pose to, float t) {
        Pose result = new Pose();
        Set<String> names = new HashSet<>(from.parts.keySet());
        names.addAll(to.parts.keySet());
        Part rest = new Part(new Vector3f(), new Quaternionf(), new Vector3f(1.0F));
        for (String name : names) {
            Part a = from.parts.getOrDefault(name, rest);
            Part b = to.parts.getOrDefault(name, rest);
            result.parts.put(name, new Part(new Vector3f(a.translation()).lerp(b.translation(), t),
                    new Quaternionf(a.rotation()).slerp(b.rotation(), t),
                    new Vector3f(a.scale()).lerp(b.scale(), t)));
        }
        return result;
    }

    // The transform this pose puts on a joint, identity when the joint is not named (read by Armature).
    public OpenMatrix4f localTransformOf(String joint) {
        Part part = parts.get(joint);
        if (part == null) {
            return new OpenMatrix4f();
        }
        Matrix4f m = new Matrix4f().translationRotateScale(part.translation(), part.rotation(), part.scale());
        return OpenMatrix4f.fromJoml(m, new OpenMatrix4f());
    }
}
