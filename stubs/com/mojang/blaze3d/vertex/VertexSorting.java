// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package com.mojang.blaze3d.vertex;

/** How translucent quads are ordered before upload; a named object here. */
public interface VertexSorting {
    /** host: the one sorting RenderSystem hands out. */
    VertexSorting DISTANCE_TO_ORIGIN = new VertexSorting() {
        @Override
        public String toString() {
            return "distance_to_origin";
        }
    };
}
