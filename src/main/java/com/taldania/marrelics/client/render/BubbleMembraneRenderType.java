package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * The film of a {@link BubbleShell}: a textured, tinted membrane seen from both sides.
 *
 * <p>BubbleShell writes entity vertices (position, colour, tiled texture, overlay, light,
 * normal) and fades the film with the vertex alpha, so the type blends translucently, culls no
 * face (the far side shows through the near one) and writes no depth, so the player and the
 * world inside the bubble are never hidden behind its film. ManaShieldRenderer flushes it on its
 * own with {@code endBatch} after each shell.
 */
public final class BubbleMembraneRenderType extends RenderType {

    /** The membrane's texture; BubbleShell tiles it across the sphere. */
    private static final ResourceLocation MANA_TEXTURE =
            new ResourceLocation("marrelics", "textures/entity/mana_shield_membrane.png");

    /** The Mana Flux Veil's shield film. */
    public static final RenderType MANA = m_173215_(
            "marrelics_mana_membrane",
            DefaultVertexFormat.f_85812_,
            VertexFormat.Mode.QUADS,
            256,
            false,
            true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(RenderType.f_173066_)
                    .m_173290_(new RenderStateShard.TextureStateShard(MANA_TEXTURE, false, false))
                    .m_110685_(f_110139_)
                    .m_110661_(f_110110_)
                    .m_110671_(f_110152_)
                    .m_110677_(f_110154_)
                    .m_110687_(f_110115_)
                    .m_110691_(false));

    /**
     * Never called; extending RenderType only gives access to its protected members.
     */
    private BubbleMembraneRenderType() {
        // The arguments only satisfy RenderType's constructor. No instance is ever made, so the
        // name, the buffer size and the empty setup and clear actions never take effect; MANA
        // carries the real settings.
        super("marrelics_unused", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS,
                256, false, false, () -> {}, () -> {});
    }
}
