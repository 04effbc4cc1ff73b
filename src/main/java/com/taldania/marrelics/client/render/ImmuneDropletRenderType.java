/*
 * Builds render types for immune droplets. The class extends RenderType only to reach its
 * protected factory and state shards, and droplet() returns a quad type for the given texture that
 * uses the particle shader.
 */
package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public final class ImmuneDropletRenderType extends RenderType {

    private static final RenderStateShard.ShaderStateShard PARTICLE_SHADER =
            new RenderStateShard.ShaderStateShard(GameRenderer::m_172829_);

    /**
     * This constructor is never called; no instance is built.
     */
    private ImmuneDropletRenderType() {
        super("marrelics_unused", DefaultVertexFormat.f_85813_, VertexFormat.Mode.QUADS, 256, false, false, () -> {
        }, () -> {
        });
    }

    /**
     * Each call builds a new type with no caching. Sorting on upload is on, and texture blur and
     * mipmaps are off.
     */
    public static RenderType droplet(ResourceLocation texture) {
        return m_173215_(
                "marrelics_immune_droplet",
                DefaultVertexFormat.f_85813_,
                VertexFormat.Mode.QUADS,
                256,
                false,
                true,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(PARTICLE_SHADER)
                        .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                        .m_110685_(f_110139_)
                        .m_110671_(f_110152_)
                        .m_110687_(f_110115_)
                        .m_110661_(f_110110_)
                        .m_110691_(false)
        );
    }
}
