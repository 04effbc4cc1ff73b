// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.api.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

/**
 * A skeleton: joints by id and name, and the current pose. {@link #getPoseMatrices()} gives each
 * joint's model-space transform under that pose (at rest, its rest transform).
 */
public class Armature {
    private final List<Joint> joints;
    private final Map<String, Joint> byName = new HashMap<>();
    private Pose pose = new Pose();

    // An armature made of these joints, listed by id (parents before children).
    public Armature(List<Joint> joints) {
        this.joints = new ArrayList<>(joints);
        for (Joint joint : joints) {
            byName.put(joint.getName(), joint);
        }
    }

    /** The joint of this name, or null. */
    public Joint searchJointByName(String name) {
        return byName.get(name);
    }

    /** The joint with this id, or null. */
    public Joint searchJointById(int id) {
        return id >= 0 && id < joints.size() ? joints.get(id) : null;
    }

    public int getJointNumber() {
        return joints.size();
    }

    /** Sets the current pose. */
    public void setPose(Pose pose) {
        this.pose = pose;
    }

    /** Every joint's model-space transform under the current pose, by joint id. */
    public OpenMatrix4f[] getPoseMatrices() {
        OpenMatrix4f[] matrices = new OpenMatrix4f[joints.size()];
        for (Joint joint : joints) {
            matrices[joint.getId()] = modelTransform(pose, joint, matrices);
        }
        return matrices;
    }

    /** The joint's model-space transform under {@code pose}. */
    public OpenMatrix4f getBoundTransformFor(Pose pose, Joint joint) {
        OpenMatrix4f[] matrices = new OpenMatrix4f[joints.size()];
        for (Joint each : joints) {
            matrices[each.getId()] = modelTransform(pose, each, matrices);
            if (each == joint) {
                return matrices[each.getId()];
            }
        }
        return new OpenMatrix4f();
    }

    private static OpenMatrix4f modelTransform(Pose pose, Joint joint, OpenMatrix4f[] done) {
        OpenMatrix4f local = OpenMatrix4f.mul(joint.getLocalTransform(), pose.localTransformOf(joint.getName()),
                new OpenMatrix4f());
        Joint parent = joint.getParent();
        return parent == null ? local : OpenMatrix4f.mul(done[parent.getId()], local, new OpenMatrix4f());
    }
}
