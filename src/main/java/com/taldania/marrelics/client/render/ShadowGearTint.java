package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws a shadow's worn and held gear darkened like the silhouette.
 *
 * <p>{@link net.minecraft.client.renderer.MultiBufferSource#m_6299_} hands every model its vertex
 * consumer, so a {@link MultiBufferSource} that returns a recolouring consumer recolours everything
 * drawn through it. Wrapping the buffer source given to the worn and held item layers is therefore
 * enough, while the body model - drawn by the entity renderer rather than a layer - is untouched.
 */
@OnlyIn(Dist.CLIENT)
public final class ShadowGearTint {

    private ShadowGearTint() {}

    /** Item-in-hand layer drawing through the tinted buffer source. */
    public static class InHand<T extends LivingEntity, M extends EntityModel<T> & ArmedModel>
            extends ItemInHandLayer<T, M> {
        public InHand(RenderLayerParent<T, M> parent, ItemInHandRenderer itemInHandRenderer) {
            super(parent, itemInHandRenderer);
        }

        @Override
        public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                T entity, float limbSwing, float limbSwingAmount, float partialTick,
                float ageInTicks, float netHeadYaw, float headPitch) {
            // The wrapper is built fresh per call and holds no state, so nothing carries over
            // between entities or frames.
            super.m_6494_(poseStack, new ShadowGearTint.Tinted(buffer), packedLight, entity,
                    limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
        }
    }

    /** Worn-armour layer drawing through the tinted buffer source. */
    public static class Armor<T extends LivingEntity, M extends HumanoidModel<T>, A extends HumanoidModel<T>>
            extends HumanoidArmorLayer<T, M, A> {
        public Armor(RenderLayerParent<T, M> parent, A inner, A outer,
                ModelManager models) {
            super(parent, inner, outer, models);
        }

        @Override
        public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                T entity, float limbSwing, float limbSwingAmount, float partialTick,
                float ageInTicks, float netHeadYaw, float headPitch) {
            // Same wrapping as the held-item layer; armour, trims and glint all come from the
            // buffer source, so each is recoloured.
            super.m_6494_(poseStack, new ShadowGearTint.Tinted(buffer), packedLight, entity,
                    limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
        }
    }

    /** A buffer source that hands out consumers which recolour as they write. */
    private record Tinted(MultiBufferSource delegate) implements MultiBufferSource {
        @Override
        public VertexConsumer m_6299_(RenderType type) {
            // A new recolouring consumer per request; the render type is passed through unchanged,
            // so batching by type is unaffected.
            return new ShadowGearTint.Consumer(delegate.m_6299_(type));
        }
    }

    /**
     * Scales the colour a part was about to be drawn with by the shadow tint and alpha; every
     * other vertex element passes through unchanged.
     */
    private record Consumer(VertexConsumer delegate) implements VertexConsumer {
        @Override public VertexConsumer m_5483_(double x, double y, double z) {
            delegate.m_5483_(x, y, z); return this;
        }

        /**
         * Only this call is scaled. Colour passed through the bulk vertex call below reaches the
         * delegate as given, so parts drawn that way are not darkened here.
         */
        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) {
            // Truncation keeps every channel within 0 to 255 for factors below 1; with TINT 0.34,
            // a channel of 255 becomes 86, and alpha 255 with ALPHA 0.72 becomes 183.
            delegate.m_6122_((int) (r * ShadowTint.TINT), (int) (g * ShadowTint.TINT),
                    (int) (b * ShadowTint.TINT), (int) (a * ShadowTint.ALPHA));
            return this;
        }

        @Override public VertexConsumer m_7421_(float u, float v) {
            delegate.m_7421_(u, v); return this;
        }

        @Override public VertexConsumer m_7122_(int u, int v) {
            delegate.m_7122_(u, v); return this;
        }

        @Override public VertexConsumer m_7120_(int u, int v) {
            delegate.m_7120_(u, v); return this;
        }

        @Override public VertexConsumer m_5601_(float x, float y, float z) {
            delegate.m_5601_(x, y, z); return this;
        }

        /**
         * Pass-through, so vertex completion and default-colour state stay owned by the delegate.
         */
        @Override public void m_5752_() { delegate.m_5752_(); }

        @Override public void m_7404_(int r, int g, int b, int a) { delegate.m_7404_(r, g, b, a); }

        @Override public void m_141991_() { delegate.m_141991_(); }
    }
}
