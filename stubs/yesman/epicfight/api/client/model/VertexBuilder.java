// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.api.client.model;

/** One corner of a mesh triangle: indices into the mesh's positions, uvs and normals. */
public class VertexBuilder {
    public final int position;
    public final int uv;
    public final int normal;

    public VertexBuilder(int position, int uv, int normal) {
        this.position = position;
        this.uv = uv;
        this.normal = normal;
    }
}
