// SKELETON: stand-in not written yet.
package yesman.epicfight.client.renderer.patched.layer;

public class PatchedLayer<T, U, V, W> {
}
