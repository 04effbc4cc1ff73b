// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

/** Collects the boxes of one part. */
public class CubeListBuilder {
    final List<CubeDefinition> cubes = new ArrayList<>();
    private int u;
    private int v;
    private boolean mirror;

    private CubeListBuilder() {
    }

    /** create. */
    public static CubeListBuilder m_171558_() {
        return new CubeListBuilder();
    }

    /** texOffs. */
    public CubeListBuilder m_171514_(int u, int v) {
        this.u = u;
        this.v = v;
        return this;
    }

    /** mirror(). */
    public CubeListBuilder m_171480_() {
        return m_171555_(true);
    }

    /** mirror(boolean). */
    public CubeListBuilder m_171555_(boolean mirror) {
        this.mirror = mirror;
        return this;
    }

    /** addBox with a deformation. */
    public CubeListBuilder m_171488_(float x, float y, float z, float w, float h, float d, CubeDeformation grow) {
        return m_171496_(x, y, z, w, h, d, grow, 1.0F, 1.0F);
    }

    /** addBox with a deformation and texture scale. */
    public CubeListBuilder m_171496_(float x, float y, float z, float w, float h, float d, CubeDeformation grow,
                                     float texScaleU, float texScaleV) {
        cubes.add(new CubeDefinition(u, v, x, y, z, w, h, d, grow, mirror, texScaleU, texScaleV));
        return this;
    }
}
