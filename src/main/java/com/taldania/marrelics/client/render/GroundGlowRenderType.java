/*
 * Defines GLOW, a render type for quads drawn with the vanilla lightning shader and a fixed set of
 * shared state shards taken from RenderType.
 */
package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

/**
 * Extends RenderType so its protected shard fields and its factory can be used unqualified in the
 * field below.
 */
public final class GroundGlowRenderType extends RenderType {

    private GroundGlowRenderType() {
        super("marrelics_unused", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 256, false, false, () -> {}, () -> {});
    }

    /** The vanilla lightning shader: position and colour only. */
    private static final RenderStateShard.ShaderStateShard LIGHTNING_SHADER = new RenderStateShard.ShaderStateShard(GameRenderer::m_172753_);

    /**
     * Quads take four vertices in order, so any caller must emit exactly four per shape; the
     * buffer size is 2048.
     */
    public static final RenderType GLOW = m_173215_("marrelics_ground_glow", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 2048,
            false, false, RenderType.CompositeState.m_110628_()
                    .m_173292_(LIGHTNING_SHADER)
                    .m_110685_(f_110136_)
                    .m_110687_(f_110115_)
                    .m_110661_(f_110110_)
                    .m_110691_(false));
}
