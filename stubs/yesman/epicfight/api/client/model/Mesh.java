// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.api.client.model;

import com.mojang.blaze3d.vertex.VertexConsumer;

/** A drawable mesh. */
public interface Mesh {
    /** Writes one vertex to a consumer. */
    @FunctionalInterface
    interface DrawingFunction {
        /** Position, colour, uv, overlay, light, normal: the entity vertex layout. */
        DrawingFunction NEW_ENTITY = (consumer, x, y, z, nx, ny, nz, light, r, g, b, a, u, v, overlay) ->
                consumer.m_5954_(x, y, z, r, g, b, a, u, v, overlay, light, nx, ny, nz);

        void draw(VertexConsumer consumer, float x, float y, float z, float nx, float ny, float nz, int light,
                float r, float g, float b, float a, float u, float v, int overlay);
    }
}
