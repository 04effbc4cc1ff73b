// SKELETON: stand-in not written yet.
package yesman.epicfight.client.renderer.patched.entity;

public class PatchedEntityRenderer<T, U, V, W> {
}
