/*
 * Builds the Spectral Werewolf's glow render type from the given texture, combining one shared
 * shader shard with the game's own blend, state and cull shards into a composite state.
 */
package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Glow render type for the Spectral Werewolf.
 */
public final class SpectralWerewolfRenderType extends RenderType {
    /**
     * Creating the shader shard once here lets every glow type built by the factory share the same
     * shader supplier.
     */
    private static final RenderStateShard.ShaderStateShard EYES_SHADER =
            new RenderStateShard.ShaderStateShard(GameRenderer::m_172700_);

    /**
     * Additive, colour-only glow with culling disabled.
     */
    public static RenderType glow(ResourceLocation texture) {
        // Each call builds a fresh type under the same name, with a 512-byte buffer, no crumbling
        // and sort-on-upload on. The texture is bound without blur or mipmapping, and the final
        // false leaves it out of outline rendering.
        return m_173215_(
                "marrelics_spectral_werewolf_glow",
                DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.QUADS,
                512, false, true,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(EYES_SHADER)
                        .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                        .m_110685_(f_110135_)  // additive
                        .m_110663_(f_110113_)
                        .m_110687_(f_110115_)
                        .m_110661_(f_110110_)
                        .m_110691_(false));
    }

    private SpectralWerewolfRenderType() {
        // Never instantiated; extending RenderType only grants access to its protected members.
        super("marrelics_unused", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, false, () -> {}, () -> {});
    }
}
