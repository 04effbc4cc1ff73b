// SKELETON: stand-in not written yet.
package yesman.epicfight.client.mesh;

public class HumanoidMesh {
}
