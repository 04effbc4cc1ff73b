// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.model.armature;

import java.util.ArrayList;
import java.util.List;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

/**
 * The biped skeleton (model space in blocks, feet at y = 0, right side at +x):
 * 0 Root, 1 Thigh_R, 2 Leg_R, 3 Foot_R, 4 Thigh_L, 5 Leg_L, 6 Foot_L, 7 Torso, 8 Chest, 9 Head,
 * 10 Shoulder_R, 11 Arm_R, 12 Hand_R, 13 Tool_R, 14 Elbow_R, 15 Shoulder_L, 16 Arm_L, 17 Hand_L,
 * 18 Tool_L, 19 Elbow_L.
 */
public class HumanoidArmature extends Armature {
    public final Joint torso;

    // A new biped skeleton at rest.
    public HumanoidArmature() {
        this(joints());
    }

    private HumanoidArmature(List<Joint> joints) {
        super(joints);
        this.torso = joints.get(7);
    }

    private static List<Joint> joints() {
        List<Joint> list = new ArrayList<>();
        add(list, "Root", -1, 0, 0, 0);
        add(list, "Thigh_R", 0, 0.12F, 0.75F, 0);
        add(list, "Leg_R", 1, 0.12F, 0.375F, 0);
        add(list, "Foot_R", 2, 0.12F, 0, 0);
        add(list, "Thigh_L", 0, -0.12F, 0.75F, 0);
        add(list, "Leg_L", 4, -0.12F, 0.375F, 0);
        add(list, "Foot_L", 5, -0.12F, 0, 0);
        add(list, "Torso", 0, 0, 0.75F, 0);
        add(list, "Chest", 7, 0, 1.125F, 0);
        add(list, "Head", 8, 0, 1.5F, 0);
        add(list, "Shoulder_R", 8, 0.3125F, 1.375F, 0);
        add(list, "Arm_R", 10, 0.3125F, 1.375F, 0);
        add(list, "Hand_R", 11, 0.3125F, 1.0F, 0);
        add(list, "Tool_R", 12, 0.3125F, 0.625F, -0.0625F);
        add(list, "Elbow_R", 11, 0.3125F, 1.0F, 0);
        add(list, "Shoulder_L", 8, -0.3125F, 1.375F, 0);
        add(list, "Arm_L", 15, -0.3125F, 1.375F, 0);
        add(list, "Hand_L", 16, -0.3125F, 1.0F, 0);
        add(list, "Tool_L", 17, -0.3125F, 0.625F, -0.0625F);
        add(list, "Elbow_L", 16, -0.3125F, 1.0F, 0);
        return list;
    }

    /** Adds a joint whose rest position (model space) is (x, y, z). */
    private static void add(List<Joint> list, String name, int parent, float x, float y, float z) {
        Joint parentJoint = parent < 0 ? null : list.get(parent);
        OpenMatrix4f local = new OpenMatrix4f();
        OpenMatrix4f parentModel = parentJoint == null ? new OpenMatrix4f()
                : OpenMatrix4f.invert(parentJoint.getToOrigin(), new OpenMatrix4f());
        local.m30 = x - parentModel.m30;
        local.m31 = y - parentModel.m31;
        local.m32 = z - parentModel.m32;
        list.add(new Joint(list.size(), name, parentJoint, local));
    }
}
