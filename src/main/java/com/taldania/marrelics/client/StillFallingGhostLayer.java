/*
 * Adds a vanilla render layer that draws a fading "falling" ghost of the entity while
 * NotYetDeadClientState reports a dodge for its UUID. The model is redrawn twice in the same
 * shifted, tilted pose: once with the entity texture tinted purple, then once with the WHITE
 * texture in a second render type. The public constants are shared with the patched-model variant.
 */
package com.taldania.marrelics.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class StillFallingGhostLayer<T extends Entity, M extends EntityModel<T>> extends RenderLayer<T, M> {

    /**
     * Maximum tilt in degrees, reached as fade falls to zero.
     */
    public static final float TILT = 75.0F;

    public static final float SINK = 1.1F;

    /**
     * Height of the pivot the tilt turns around.
     */
    private static final float FEET = 1.5F;

    public static final float RED = 0.7F;
    public static final float GREEN = 0.45F;
    public static final float BLUE = 1.0F;

    public static final float ALPHA = 0.22F;

    public StillFallingGhostLayer(RenderLayerParent<T, M> renderer) {
        super(renderer);
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity, float limbSwing,
                        float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw,
                        float headPitch) {
        if (!NotYetDeadClientState.isDodging(entity.m_20148_())) {
            return;
        }
        float fade = NotYetDeadClientState.getDodgeFade(entity.m_20148_(), partialTicks);
        if (fade <= 0.0F) {
            return;
        }
        // Offsets use gone squared, so motion starts slowly and speeds up. At fade 0.5, gone² is
        // 0.25, giving a sink of 0.275 and a tilt of -18.75 degrees.
        float gone = 1.0F - fade;
        float alpha = ALPHA * fade;
        poseStack.m_85836_();
        poseStack.m_252880_(0.0F, SINK * gone * gone, 0.0F);
        // Moving to the pivot, rotating, then moving back tilts the model about a point FEET above
        // the origin rather than about the origin.
        poseStack.m_252880_(0.0F, FEET, 0.0F);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-TILT * gone * gone));
        poseStack.m_252880_(0.0F, -FEET, 0.0F);
        VertexConsumer consumer = buffer.m_6299_(RenderType.m_110473_(m_117347_(entity)));
        this.m_117386_().m_7695_(poseStack, consumer, packedLight, OverlayTexture.f_118083_,
                RED, GREEN, BLUE, alpha);
        // The second pass keeps the same pose with a pinker tint, using the WHITE texture and the
        // same faded alpha.
        this.m_117386_().m_7695_(poseStack,
                buffer.m_6299_(RenderType.m_110488_(NotYetDeadClientState.WHITE)), packedLight,
                OverlayTexture.f_118083_, 0.55F, 0.2F, 1.0F, ALPHA * fade);
        // One pop balances the single push; the pivot translations cancel inside it.
        poseStack.m_85849_();
    }
}
