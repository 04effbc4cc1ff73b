// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

/** The view volume; with no real view here, everything counts as visible. */
public class Frustum {
    /** host: made by the integrated client for a render frame. */
    public Frustum() {
    }

    /** isVisible. */
    public boolean m_113029_(AABB box) {
        // Always true here; Minecraft's check rejects boxes outside the view planes.
        return true;
    }
}
