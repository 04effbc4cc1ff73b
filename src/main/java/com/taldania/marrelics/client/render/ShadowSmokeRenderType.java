package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * A translucent render type for the smoke that boils off a shadow, drawn with the particle shader.
 *
 * <p>It keeps the default depth test, so the smoke stops where walls do.
 */
public final class ShadowSmokeRenderType extends RenderType {
    /**
     * Shared shard; the supplier is resolved when drawing, not when the class loads.
     */
    private static final RenderStateShard.ShaderStateShard PARTICLE_SHADER =
            new RenderStateShard.ShaderStateShard(GameRenderer::m_172829_);

    private ShadowSmokeRenderType() {
        // Constructor is unused; extending RenderType only grants access to its protected builders
        // and shards.
        super("marrelics_unused", DefaultVertexFormat.f_85813_, VertexFormat.Mode.QUADS, 256,
                false, false, () -> {}, () -> {});
    }

    public static RenderType smoke(ResourceLocation texture) {
        // The name is fixed, so render types are distinguished per texture only by the texture
        // shard.
        return m_173215_(
                "marrelics_shadow_smoke",
                DefaultVertexFormat.f_85813_,
                VertexFormat.Mode.QUADS,
                256, false, true,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(PARTICLE_SHADER)
                        .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                        .m_110685_(f_110139_)
                        .m_110671_(f_110152_)
                        .m_110687_(f_110114_)
                        .m_110661_(f_110110_)
                        .m_110691_(false));
    }
}
