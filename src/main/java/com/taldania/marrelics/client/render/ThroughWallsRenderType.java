/*
 * Defines one shared RenderType, GLOW, by extending RenderType so the static initializer can reach
 * its protected factory method and state shards.
 */
package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

public final class ThroughWallsRenderType extends RenderType {
    private ThroughWallsRenderType() {
        super("marrelics_unused", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS,
                256, false, false, () -> {}, () -> {});
    }

    /**
     * The method reference is passed as a supplier, so no shader is fetched when this field is
     * initialised.
     */
    private static final RenderStateShard.ShaderStateShard POSITION_COLOR_SHADER =
            new RenderStateShard.ShaderStateShard(GameRenderer::m_172811_);

    public static final RenderType GLOW = m_173215_(
            "marrelics_through_walls",
            DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.QUADS,
            1024,
            false,
            false,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(POSITION_COLOR_SHADER)
                    .m_110685_(f_110136_)
                    .m_110663_(f_110111_)
                    .m_110687_(f_110115_)
                    .m_110661_(f_110110_)
                    .m_110691_(false));
}
