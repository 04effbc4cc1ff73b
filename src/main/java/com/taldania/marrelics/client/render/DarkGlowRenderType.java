package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

/**
 * Holder for the {@link #DARK} render type.
 *
 * <p>Render types can only be built through the protected static factory on
 * {@link RenderType}, so this class extends {@link RenderType} just to reuse
 * that factory - nothing here is ever drawn through an instance of it.
 */
public final class DarkGlowRenderType extends RenderType {

    // Untextured position-colour shader.
    private static final RenderStateShard.ShaderStateShard POSITION_COLOR_SHADER =
            new RenderStateShard.ShaderStateShard(GameRenderer::m_172811_);

    /**
     * Position-colour format drawn as quads. The two flags are the crossfade and translucent-sort
     * options, which sorts the quads by depth.
     */
    public static final RenderType DARK = m_173215_(
            "marrelics_dark_glow",
            DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.QUADS,
            1024,
            false,
            true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(POSITION_COLOR_SHADER)
                    .m_110685_(f_110139_)
                    .m_110687_(f_110115_)
                    .m_110661_(f_110110_)
                    .m_110691_(false));

    /**
     * Never instantiated; exists only because the parent's constructor must
     * be satisfied. Use {@link #DARK}.
     */
    private DarkGlowRenderType() {
        // Only here to satisfy the parent constructor; the name, buffer size and empty setup and
        // clear actions are never used.
        super("marrelics_unused", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS,
                256, false, false, () -> {}, () -> {});
    }
}
