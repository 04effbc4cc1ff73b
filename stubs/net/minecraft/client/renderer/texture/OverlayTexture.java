// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.renderer.texture;

/** The hurt/white overlay coordinates. */
public class OverlayTexture {
    /** NO_OVERLAY. */
    public static final int f_118083_ = pack(0, 10);

    private static int pack(int u, int v) {
        return u | v << 16;
    }
}
