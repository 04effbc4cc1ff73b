// SKELETON: stand-in not written yet.
package yesman.epicfight.model.armature;

public class HumanoidArmature {
}
