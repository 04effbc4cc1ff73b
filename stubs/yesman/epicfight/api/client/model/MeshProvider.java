// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.api.client.model;

import java.util.function.Supplier;

/** Gives a mesh. */
public interface MeshProvider<M extends Mesh> extends Supplier<M> {
}
