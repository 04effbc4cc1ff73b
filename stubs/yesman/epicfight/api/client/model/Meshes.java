// SKELETON: stand-in not written yet.
package yesman.epicfight.api.client.model;

public class Meshes {
    public static class MeshAccessor<T> {
    }
}
