/*
 * Wraps a buffer source so that everything drawn through it fades out by height. Each buffer
 * request gets its own wrapping consumer. For each vertex, the position call maps the point
 * through viewToLocal and turns its local y into a fade factor. The following int colour call then
 * scales only the alpha by that factor, so a vertex's position must be given before its colour or
 * the colour takes the previous vertex's factor.
 */
package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@OnlyIn(Dist.CLIENT)
public final class HeightFade implements MultiBufferSource {

    private final MultiBufferSource delegate;
    /**
     * Held by reference and shared by every consumer this source hands out; the consumers only
     * read it.
     */
    private final Matrix4f viewToLocal;
    private final float clearBelow;
    /**
     * A local y at or below clearBelow gives alpha 0, and one at or above solidAbove leaves alpha
     * unchanged; their difference is the divisor.
     */
    private final float solidAbove;

    public HeightFade(MultiBufferSource delegate, Matrix4f viewToLocal, float clearBelow, float solidAbove) {
        this.delegate = delegate;
        this.viewToLocal = viewToLocal;
        this.clearBelow = clearBelow;
        this.solidAbove = solidAbove;
    }

    @Override
    public VertexConsumer m_6299_(RenderType type) {
        return new Consumer(delegate.m_6299_(type));
    }

    private final class Consumer implements VertexConsumer {

        private final VertexConsumer delegate;
        private final Vector3f scratch = new Vector3f();
        /**
         * Starts at 1, so a colour given before any position keeps its alpha.
         */
        private float factor = 1.0f;

        private Consumer(VertexConsumer delegate) {
            this.delegate = delegate;
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            scratch.set((float) x, (float) y, (float) z);
            viewToLocal.transformPosition(scratch);
            // Example: with clearBelow 0 and solidAbove 2, a local y of 1 gives t 0.5 and a factor
            // of 0.25, so alpha 200 becomes 50.
            float t = Mth.m_14036_((scratch.y - clearBelow) / (solidAbove - clearBelow), 0.0f, 1.0f);
            // Squared ramp between clearBelow and solidAbove.
            factor = t * t;
            // The untransformed coordinates are forwarded; the mapped point is used only to
            // measure height.
            delegate.m_5483_(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            // Only the alpha is scaled by the height fade.
            delegate.m_6122_(r, g, b, (int) (a * factor));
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
         * Passes through unscaled, so a colour set through this call ignores the height fade.
         */
        @Override
        public void m_7404_(int r, int g, int b, int a) {
            delegate.m_7404_(r, g, b, a);
        }

        @Override
        public void m_141991_() {
            delegate.m_141991_();
        }
    }
}
