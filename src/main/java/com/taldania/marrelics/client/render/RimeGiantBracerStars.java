package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.taldania.marrelics.client.RimeGiantBracerClientState;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders the stars that flash at the Rime Giant Bracer's spike tips as each strike arrives.
 *
 * <p>Each star is a small camera-facing quad. Every strike still in flight, as listed in
 * {@code strikes}, lights a star at every spike tip once it reaches that tip.
 */
public final class RimeGiantBracerStars {
    public static final ResourceLocation TEXTURE =
            new ResourceLocation("marrelics", "textures/entity/rime_giant_bracer_star.png");

    /**
     * Half-width of a star quad at full size and a bracer scale of 1, before the size envelope
     * shrinks it.
     */
    private static final float RADIUS = 0.100f;
    /** How far the star's centre sits in front of its tip, toward the camera. */
    private static final float LIFT = 0.035f;
    /**
     * Base tint, scaled by brightness per star. The render type adds colour, so darker means
     * fainter rather than opaque.
     */
    private static final float RED = 0.78f, GREEN = 0.93f, BLUE = 1.0f;

    private RimeGiantBracerStars() {}

    /**
     * Draws every live star. Does nothing, and touches no buffer, while no strike is in flight.
     *
     * @param tips    Camera-relative positions of the spike tips, in spike order.
     * @param strikes Tick times of the strikes still in flight for this wearer.
     * @param scale   The bracer's size.
     */
    static void draw(MultiBufferSource buffers, Vector3f[] tips, int[] spikes,
                     long[] strikes, long now, float partialTicks, float scale) {
        VertexConsumer vertices = null;
        // A fresh pose stack gives the identity matrix, because the tips arrive already in
        // camera-relative space.
        Matrix4f world = new PoseStack().m_85850_().m_252922_();

        // Both arrays are walked only to the shorter length, so a spike entry without a tip, or
        // the reverse, is skipped.
        for (int spike = 0; spike < tips.length && spike < spikes.length; spike++) {
            if (!RimeGiantBracerClientState.isSpike(spikes[spike])) continue;
            float arrival = RimeGiantBracerClientState.arrival(spikes[spike]);

            for (long strike : strikes) {
                // Empty strike entries hold this marker.
                if (strike == RimeGiantBracerClientState.NONE) continue;
                // Ticks since this strike reached this tip, including the partial tick. A strike
                // fired at 100 with an arrival of 3 gives an age of 0.5 at now = 103 and
                // partialTicks = 0.5.
                float age = now - strike + partialTicks - arrival;
                // A star lives for 9 ticks after arrival and stays dark before it.
                if (age < 0 || age >= 9.0f) continue;
                // The buffer is opened lazily, so a frame without a live star requests none.
                if (vertices == null) vertices = buffers.m_6299_(TYPE);
                star(vertices, world, tips[spike], age / 9.0f, spike, scale);
            }
        }
    }

    /** Draws one star, its centre just in front of the tip, the quad facing the camera. */
    private static void star(VertexConsumer vertices, Matrix4f world,
                             Vector3f tip, float life, int spike, float scale) {
        // Size grows linearly to 1 over the first 22% of life, then shrinks to 0.55 at the end. At
        // life 0.11 the size is 0.5.
        float size = life < 0.22f ? life / 0.22f : 1.0f - 0.45f * (life - 0.22f) / 0.78f;
        // Brightness ramps up over the first 15% of life and then falls linearly to 0 at life 1.
        // Squaring it below makes the fade ease out.
        float brightness = life < 0.15f ? life / 0.15f : 1.0f - (life - 0.15f) / 0.85f;
        brightness *= brightness;
        // Stars too faint to add visible light are skipped.
        if (brightness <= 0.004f) return;

        float radius = RADIUS * scale * size;
        float length = tip.length();
        // A tip at the camera origin has no direction to face, and normalizing it would divide by
        // near zero.
        if (length < 1.0e-4f) return;

        // The camera direction in the arm's view space, its origin sitting at zero.
        Vector3f toCamera = new Vector3f(tip).mul(-1.0f / length);
        // The lift is capped at half the distance, so the centre never passes the camera.
        Vector3f centre = new Vector3f(tip).fma(Math.min(LIFT * scale, length * 0.5f), toCamera);

        // Any vector off the line to the camera gives the quad's two free axes.
        Vector3f side = Math.abs(toCamera.y()) < 0.99f
                ? new Vector3f(0, 1, 0).cross(toCamera).normalize()
                : new Vector3f(1, 0, 0).cross(toCamera).normalize();
        Vector3f up = new Vector3f(toCamera).cross(side).normalize();

        // A per-spike phase offset means the stars at neighbouring tips do not spin in step.
        double spin = spike * 0.7 + life * 0.55;
        float cos = (float) Math.cos(spin), sin = (float) Math.sin(spin);
        Vector3f right = new Vector3f(side).mul(cos).fma(sin, up).mul(radius);
        Vector3f top = new Vector3f(up).mul(cos).fma(-sin, side).mul(radius);

        float red = RED * brightness, green = GREEN * brightness, blue = BLUE * brightness;
        corner(vertices, world, centre, right, top, -1, -1, 0, 1, toCamera, red, green, blue);
        corner(vertices, world, centre, right, top,  1, -1, 1, 1, toCamera, red, green, blue);
        corner(vertices, world, centre, right, top,  1,  1, 1, 0, toCamera, red, green, blue);
        corner(vertices, world, centre, right, top, -1,  1, 0, 0, toCamera, red, green, blue);
    }

    private static void corner(VertexConsumer vertices, Matrix4f world, Vector3f centre,
                               Vector3f right, Vector3f top, float xs, float ys,
                               float u, float v, Vector3f normal,
                               float red, float green, float blue) {
        vertices
                .m_252986_(world, centre.x() + xs * right.x() + ys * top.x(),
                        centre.y() + xs * right.y() + ys * top.y(),
                        centre.z() + xs * right.z() + ys * top.z())
                .m_85950_(red, green, blue, 1.0f)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_5601_(normal.x(), normal.y(), normal.z())
                .m_5752_();
    }

    /** Additive and depth-tested, so the star composites onto the arm instead of punching through it. */
    private static final RenderType TYPE = Type.STAR;

    private static final class Type extends RenderType {
        // The shader glowing eye layers use.
        private static final ShaderStateShard EYES_SHADER =
                new ShaderStateShard(GameRenderer::m_172700_);

        /**
         * The buffer holds 256 bytes, with no crumbling and with translucent sorting. The final
         * false keeps the quads out of the outline pass.
         */
        static final RenderType STAR = m_173215_("marrelics_rime_giant_bracer_star",
                DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, true,
                CompositeState.m_110628_()
                        .m_173292_(EYES_SHADER)
                        .m_173290_(new TextureStateShard(TEXTURE, false, false))
                        .m_110685_(f_110135_)   // Additive, it only ever adds light.
                        .m_110687_(f_110115_)
                        .m_110661_(f_110110_)   // A flat quad whose facing cannot be trusted to cull.
                        .m_110691_(false));

        /**
         * Only present so that the protected RenderType statics can be reached through this
         * subclass. It is never instantiated.
         */
        private Type() {
            super("marrelics_unused", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256,
                    false, false, () -> {}, () -> {});
        }
    }
}
