// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.model.geom.builders;

import java.util.EnumSet;
import java.util.Set;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.Direction;
import org.joml.Vector3f;

/** One box of a part: origin, size, growth, texture offset and scale. */
public final class CubeDefinition {
    /** origin. */
    private final Vector3f f_171435_;
    /** dimensions. */
    private final Vector3f f_171436_;
    /** grow. */
    private final CubeDeformation f_171437_;
    /** mirror. */
    private final boolean f_171438_;
    /** texCoord. */
    private final UVPair f_171439_;
    /** texScale. */
    private final UVPair f_171440_;
    /** visibleFaces. */
    private final Set<Direction> f_271491_;

    CubeDefinition(int u, int v, float x, float y, float z, float w, float h, float d, CubeDeformation grow,
                   boolean mirror, float texScaleU, float texScaleV) {
        this.f_171435_ = new Vector3f(x, y, z);
        this.f_171436_ = new Vector3f(w, h, d);
        this.f_171437_ = grow;
        this.f_171438_ = mirror;
        this.f_171439_ = new UVPair(u, v);
        this.f_171440_ = new UVPair(texScaleU, texScaleV);
        // Every box keeps all six faces here, whereas Minecraft's CubeDefinition takes the set of
        // visible faces as a constructor argument.
        this.f_271491_ = EnumSet.allOf(Direction.class);
    }

    ModelPart.Cube bake(int texWidth, int texHeight) {
        return new ModelPart.Cube((int) f_171439_.m_171612_(), (int) f_171439_.m_171613_(),
                f_171435_.x(), f_171435_.y(), f_171435_.z(), f_171436_.x(), f_171436_.y(), f_171436_.z(),
                f_171437_.f_171459_, f_171437_.f_171460_, f_171437_.f_171461_, f_171438_,
                texWidth * f_171440_.m_171612_(), texHeight * f_171440_.m_171613_(), f_271491_);
    }
}
