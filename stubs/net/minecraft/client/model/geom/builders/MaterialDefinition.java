// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.model.geom.builders;

/** The texture size of a layer. */
public final class MaterialDefinition {
    /** xTexSize. */
    final int f_171569_;
    /** yTexSize. */
    final int f_171570_;

    MaterialDefinition(int width, int height) {
        this.f_171569_ = width;
        this.f_171570_ = height;
    }
}
