package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Glowing quad render type for arcane relic effects, drawn with the eyes
 * shader and the arcane glow texture.
 */
public final class ArcaneGlowRenderType extends RenderType {

    public static final ResourceLocation GLOW_TEXTURE =
            new ResourceLocation("marrelics", "textures/entity/arcane_glow.png");

    /**
     * Wraps the shader supplier so the composite state below can reference it.
     */
    private static final RenderStateShard.ShaderStateShard EYES_SHADER =
            new RenderStateShard.ShaderStateShard(GameRenderer::m_172700_);

    /** Glowing quads sharing one texture. */
    public static final RenderType ORB = m_173215_(
            "marrelics_arcane_glow",
            DefaultVertexFormat.f_85812_,
            VertexFormat.Mode.QUADS,
            256,
            false,
            true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(EYES_SHADER)
                    .m_173290_(new RenderStateShard.TextureStateShard(GLOW_TEXTURE, false, false))
                    .m_110685_(f_110135_)
                    .m_110687_(f_110115_)
                    .m_110661_(f_110110_)
                    .m_110691_(false));

    /**
     * Passes a name and do-nothing setup and clear actions only to satisfy the superclass
     * constructor; this constructor is private and never called in this file.
     */
    private ArcaneGlowRenderType() {
        // Never instantiated; the class only exists to reach RenderType's protected members.
        super("marrelics_unused", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS,
                256, false, false, () -> {}, () -> {});
    }
}
