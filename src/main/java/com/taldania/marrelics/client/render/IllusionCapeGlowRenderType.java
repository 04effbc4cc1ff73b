/*
 * Builds render types for the cape's glow layer, one per texture, using a shader shard made from a
 * GameRenderer method and the texture's state shard. Each glow(texture) call passes the texture to
 * the GLOW function built at class load. Subclassing RenderType gives access to its protected
 * factory and state shards.
 */
package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public final class IllusionCapeGlowRenderType extends RenderType {

    private static final RenderStateShard.ShaderStateShard EYES_SHADER =
            new RenderStateShard.ShaderStateShard(GameRenderer::m_172700_);

    /**
     * The layer uses QUADS mode, so each cloth triangle arrives as four vertices with the last
     * corner repeated.
     */
    private static final Function<ResourceLocation, RenderType> GLOW = Util.m_143827_(texture ->
            m_173215_(
                    "marrelics_illusion_cape_glow",
                    DefaultVertexFormat.f_85812_,
                    VertexFormat.Mode.QUADS,
                    256,
                    false,
                    true,
                    CompositeState.m_110628_()
                            .m_173292_(EYES_SHADER)
                            .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                            .m_110685_(f_110135_)
                            .m_110687_(f_110115_)
                            .m_110661_(f_110110_)
                            .m_110691_(false)
            ));

    public static RenderType glow(ResourceLocation texture) {
        return GLOW.apply(texture);
    }

    /**
     * Never called in the shown code; it only has to satisfy the RenderType superclass
     * constructor.
     */
    private IllusionCapeGlowRenderType() {
        super("marrelics_unused", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, false, () -> {
        }, () -> {
        });
    }
}
