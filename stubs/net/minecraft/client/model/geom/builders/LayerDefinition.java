// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

/** A mesh plus its texture size; bakes into ModelParts. */
public class LayerDefinition {
    /** mesh. */
    private final MeshDefinition f_171559_;
    /** material. */
    private final MaterialDefinition f_171560_;

    private LayerDefinition(MeshDefinition mesh, MaterialDefinition material) {
        this.f_171559_ = mesh;
        this.f_171560_ = material;
    }

    /** create. */
    public static LayerDefinition m_171565_(MeshDefinition mesh, int texWidth, int texHeight) {
        return new LayerDefinition(mesh, new MaterialDefinition(texWidth, texHeight));
    }

    /** bakeRoot. */
    public ModelPart m_171564_() {
        return f_171559_.m_171576_().bake(f_171560_.f_171569_, f_171560_.f_171570_);
    }
}
