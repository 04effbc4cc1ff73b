package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A buffer source for the item a Not Yet Dead ghost or afterimage holds: every vertex the item
 * renderer writes is tinted with the ghost's colour and faded with its alpha, so the weapon
 * matches the translucent body around it (FallingFistGhostRenderer, NotYetDeadEpicFight).
 *
 * <p>An ordinary baked item asks for a cutout or solid type, which would ignore the alpha; its
 * quads are sampled from the block atlas, so they are sent to a translucent entity type over
 * that atlas instead. An item with a custom renderer draws from its own textures, so its types
 * are kept and only its colours are scaled.
 */
@OnlyIn(Dist.CLIENT)
public final class GhostTint implements MultiBufferSource {
    /** The atlas every ordinary baked item model samples. */
    private static final ResourceLocation BLOCK_ATLAS = new ResourceLocation("textures/atlas/blocks.png");
    /**
     * One shared type: ordinary item quads from every ghost tint go to this translucent entity
     * type over the block atlas.
     */
    private static final RenderType ORDINARY = RenderType.m_110473_(BLOCK_ATLAS);

    private final MultiBufferSource delegate;
    private final float red;
    private final float green;
    private final float blue;
    private final float alpha;
    private final boolean ordinary;

    /**
     * @param ordinary whether the item is drawn from an ordinary baked model (not a custom
     *                 renderer), whose render type is swapped for a translucent one
     */
    public GhostTint(MultiBufferSource delegate, float red, float green, float blue, float alpha, boolean ordinary) {
        // The colour factors are meant to lie between 0 and 1; each channel is scaled by its
        // factor and truncated.
        this.delegate = delegate;
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
        this.ordinary = ordinary;
    }

    @Override
    public VertexConsumer m_6299_(RenderType type) {
        // The glint test comes first, so an enchanted item keeps its separate glint pass instead
        // of merging into the item's builder. Each call wraps the delegate's consumer in a new
        // Tinted.
        return new Tinted(delegate.m_6299_(ordinary && !isGlint(type) ? ORDINARY : type));
    }

    /** An enchantment glint keeps its own type, so it never shares the item's builder. */
    private static boolean isGlint(RenderType type) {
        // This depends only on the type's text form: a glint type whose name lacks "glint" would
        // be swapped like an ordinary type.
        return type.toString().contains("glint");
    }

    /** Scales each vertex colour by the tint; every other element passes through unchanged. */
    private final class Tinted implements VertexConsumer {
        private final VertexConsumer delegate;

        private Tinted(VertexConsumer delegate) {
            this.delegate = delegate;
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            delegate.m_5483_(x, y, z);
            return this;
        }

        /**
         * The int cast truncates: red 255 with a factor of 0.5 gives 127, and alpha 255 with 0.4
         * gives 102.
         */
        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            // Factors at or below 1 keep every channel within 0 to 255.
            delegate.m_6122_((int) (r * red), (int) (g * green), (int) (b * blue), (int) (a * alpha));
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            delegate.m_7421_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            delegate.m_7122_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            delegate.m_7120_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            delegate.m_5601_(x, y, z);
            return this;
        }

        @Override
        public void m_5752_() {
            delegate.m_5752_();
        }

        /**
         * Without this override, a consumer that fills its colour from this default would draw
         * untinted.
         */
        @Override
        public void m_7404_(int r, int g, int b, int a) {
            // A default colour set on the item's consumer gets the same tint.
            delegate.m_7404_((int) (r * red), (int) (g * green), (int) (b * blue), (int) (a * alpha));
        }

        @Override
        public void m_141991_() {
            delegate.m_141991_();
        }
    }
}
