// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.api.client.model;

import java.util.List;

/** A named group of a mesh's triangles (three vertices each) that can be hidden. */
public class MeshPart {
    private final List<VertexBuilder> vertices;
    private boolean hidden;

    // A part made of these triangle corners.
    public MeshPart(List<VertexBuilder> vertices) {
        this.vertices = vertices;
    }

    public List<VertexBuilder> getVertices() {
        return vertices;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isHidden() {
        return hidden;
    }
}
