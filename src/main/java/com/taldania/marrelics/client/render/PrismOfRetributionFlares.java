/*
 * Draws short flares at the Prism's crystal while a reflect or verdict flash is live. draw reads
 * both flash strengths from PrismOfRetributionClientState and pulls the anchor slightly toward the
 * viewer. It then layers soft glows through ArcaneBillboard and adds a cross of thin diamond
 * strokes, each growing in size and brightness with its strength. Vertices go through an identity
 * pose, so the anchor is taken to be in view space with the viewer at the origin.
 */
package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.taldania.marrelics.client.PrismOfRetributionClientState;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Flashes of light drawn at the Prism's crystal when it reflects a hit or delivers a verdict.
 */
public final class PrismOfRetributionFlares {

    /**
     * RGB triples in 0 to 1, read by index 0 to 2 in glow and stroke.
     */
    private static final float[] VIOLET = {0.55F, 0.20F, 1.0F};
    private static final float[] MAGENTA = {1.0F, 0.25F, 0.85F};
    private static final float[] ICE = {0.45F, 0.95F, 1.0F};
    private static final float[] GOLD = {1.0F, 0.80F, 0.35F};
    private static final float[] WHITE = {1.0F, 1.0F, 1.0F};

    /** How far the flares are pulled from the crystal toward the viewer, so they sit in front of it. */
    private static final double LIFT = 0.03D;

    private PrismOfRetributionFlares() {
    }

    static void draw(LivingEntity owner, MultiBufferSource buffers, Vector3f anchor, float partialTick) {
        float reflect = PrismOfRetributionClientState.reflectFlash(owner, partialTick);
        float verdict = PrismOfRetributionClientState.verdictFlash(owner, partialTick);
        // Strengths at or below 0.01 count as off, so no buffer is fetched when neither flash
        // shows.
        if (reflect <= 0.01F && verdict <= 0.01F) {
            return;
        }

        VertexConsumer consumer = buffers.m_6299_(ArcaneGlowRenderType.ORB);
        // A fresh PoseStack holds the identity matrix, so anchor coordinates pass through
        // unchanged.
        PoseStack.Pose view = new PoseStack().m_85850_();
        Vec3 origin = new Vec3(anchor.x(), anchor.y(), anchor.z());
        double distance = origin.m_82553_();
        // Scaling by 1 - LIFT/distance shortens the vector by exactly LIFT: at distance 1.5 the
        // factor is 0.98, giving 1.47. Near the origin the factor would collapse or flip the
        // point, so it is skipped there.
        if (distance > 0.06D) {
            origin = origin.m_82490_(1.0D - LIFT / distance);
        }

        if (reflect > 0.01F) {
            // the reflect: violet and magenta glows with a white heart, and a cross of ice across them
            glow(consumer, view, origin, 0.08D + 0.20D * reflect, VIOLET, 0.30F * reflect);
            glow(consumer, view, origin, 0.05D + 0.06D * reflect, MAGENTA, 0.45F * reflect);
            glow(consumer, view, origin, 0.022D, WHITE, 0.85F * Math.min(1.0F, reflect));
            star(consumer, view, origin, 0.10D + 0.18D * reflect, 0.012F, ICE, 0.60F * reflect);
        }
        if (verdict > 0.01F) {
            // the verdict: a gold glow with a white heart, and a wider white cross
            glow(consumer, view, origin, 0.05D + 0.12D * verdict, GOLD, 0.40F * verdict);
            glow(consumer, view, origin, 0.03D, WHITE, 0.90F * Math.min(1.0F, verdict));
            star(consumer, view, origin, 0.16D + 0.30D * verdict, 0.014F, WHITE, 0.80F * verdict);
        }
    }

    private static void glow(VertexConsumer consumer, PoseStack.Pose view, Vec3 centre, double radius,
            float[] colour, float brightness) {
        ArcaneBillboard.draw(consumer, view, centre, radius, Vec3.f_82478_,
                colour[0], colour[1], colour[2], brightness);
    }

    /** A cross of two strokes, one horizontal and one vertical. */
    private static void star(VertexConsumer consumer, PoseStack.Pose view, Vec3 centre, double reach,
            float half, float[] colour, float brightness) {
        // Each stroke spans twice reach along the view's x or y axis, centred on centre.
        stroke(consumer, view, centre.m_82520_(-reach, 0.0D, 0.0D), centre.m_82520_(reach, 0.0D, 0.0D),
                half, colour, brightness);
        stroke(consumer, view, centre.m_82520_(0.0D, -reach, 0.0D), centre.m_82520_(0.0D, reach, 0.0D),
                half, colour, brightness);
    }

    /**
     * One spoke from {@code from} to {@code to}: a diamond, widest at its middle, turned to face the viewer.
     */
    private static void stroke(VertexConsumer consumer, PoseStack.Pose view, Vec3 from, Vec3 to,
            float half, float[] colour, float brightness) {
        // Near-zero brightness would add only invisible geometry.
        if (brightness <= 0.004F) {
            return;
        }
        Vec3 mid = from.m_82549_(to).m_82490_(0.5D);
        Vec3 along = to.m_82546_(from);
        // Crossing the stroke with the direction from its midpoint to the viewer gives a width
        // direction that faces the viewer.
        Vec3 cross = along.m_82537_(mid.m_82490_(-1.0D));
        // A zero-length stroke, or one pointing straight at the viewer, leaves no width direction
        // to use.
        if (cross.m_82556_() < 1.0E-12D) {
            return;
        }
        cross = cross.m_82541_().m_82490_(half);
        // Brightness scales the colour while alpha stays 1, so a dim stroke is darker, not more
        // transparent.
        float value = Math.min(1.0F, brightness);
        float red = colour[0] * value;
        float green = colour[1] * value;
        float blue = colour[2] * value;
        // Two quads, each with a repeated vertex, make two triangles that meet along the width; u
        // runs 0 to 1 across the width and is 0.5 at the tips.
        corner(consumer, view, from, 0.5F, red, green, blue);
        corner(consumer, view, mid.m_82546_(cross), 0.0F, red, green, blue);
        corner(consumer, view, mid.m_82549_(cross), 1.0F, red, green, blue);
        corner(consumer, view, from, 0.5F, red, green, blue);
        corner(consumer, view, mid.m_82546_(cross), 0.0F, red, green, blue);
        corner(consumer, view, to, 0.5F, red, green, blue);
        corner(consumer, view, to, 0.5F, red, green, blue);
        corner(consumer, view, mid.m_82549_(cross), 1.0F, red, green, blue);
    }

    private static void corner(VertexConsumer consumer, PoseStack.Pose view, Vec3 point, float u,
            float red, float green, float blue) {
        // Each vertex is fully lit and uses the fixed normal (0, 0, 1) through the pose's normal
        // matrix.
        consumer.m_252986_(view.m_252922_(), (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_85950_(red, green, blue, 1.0F)
                .m_7421_(u, 0.5F)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(view.m_252943_(), 0.0F, 0.0F, 1.0F)
                .m_5752_();
    }
}
