// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.client.renderer;

import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.RenderType;

/** Epic Fight's render types. */
public class EpicFightRenderTypes {
    private static final Map<RenderType, RenderType> TRIANGULATED = new ConcurrentHashMap<>();

    /** The same render type drawing triangles (meshes are made of triangles); one per type. */
    public static RenderType getTriangulated(RenderType renderType) {
        if (renderType.m_173186_() == VertexFormat.Mode.TRIANGLES) {
            return renderType;
        }
        return TRIANGULATED.computeIfAbsent(renderType, Triangulated::new);
    }

    private static final class Triangulated extends RenderType {
        private Triangulated(RenderType original) {
            super("epicfight:triangulated_" + original, original.m_110508_(), VertexFormat.Mode.TRIANGLES,
                    original.m_110507_(), original.m_110405_(), false, original::m_110185_, original::m_110188_);
        }
    }
}
