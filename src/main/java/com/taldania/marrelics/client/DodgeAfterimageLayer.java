package com.taldania.marrelics.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * After a dodge, draws two tinted, translucent copies of the entity's model,
 * one to each side, fading out as the dodge flash ends.
 */
@OnlyIn(Dist.CLIENT)
public class DodgeAfterimageLayer<T extends Entity, M extends EntityModel<T>> extends RenderLayer<T, M> {

    /** Sideways offset of each ghost. */
    private static final float OFFSET = 0.32f;
    /** Wobble amplitude of the ghosts. */
    private static final float WOBBLE = 0.04f;
    /** Small depth bias per side so the ghosts don't Z-fight. */
    private static final float Z_BIAS = 0.01f;

    /** RGB tint per ghost, left ghost first. */
    public static final float[] ILLUSION_COLORS = {0.55f, 0.7f, 1.0f, 0.7f, 0.55f, 1.0f};
    /**
     * RGB tint per ghost, three floats each, left ghost first.
     */
    public static final float[] SHADOW_COLORS = {0.52f, 0.16f, 0.85f, 0.24f, 0.1f, 0.62f};

    private final float sink;
    private final float[] colors;

    /** The illusion: cold mirror twins. */
    public DodgeAfterimageLayer(RenderLayerParent<T, M> renderer) {
        this(renderer, ILLUSION_COLORS, 0f);
    }

    /** Custom tints, with the ghosts shifted vertically by {@code sink} as they fade. */
    public DodgeAfterimageLayer(RenderLayerParent<T, M> renderer, float[] colors, float sink) {
        super(renderer);
        this.colors = colors;
        this.sink = sink;
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                        T entity, float limbSwing, float limbSwingAmount,
                        float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        // isActive also removes an expired entry, so an ended flash costs only a map lookup.
        if (!DodgeFlashClientState.isActive(entity.m_20148_())) return;

        float fade = DodgeFlashClientState.getFade(entity.m_20148_(), partialTicks);
        if (fade <= 0f) return;

        float time = entity.f_19797_ + partialTicks;

        // Translucent pass over the entity's own texture.
        RenderType renderType = RenderType.m_110473_(m_117347_(entity));

        // One ghost on each side, wobbling slightly over time.
        for (int side = 0; side < 2; side++) {
            // sideSign maps side 0 to the left ghost (-1) and side 1 to the right ghost (+1).
            float sideSign = (side == 0) ? -1f : 1f;
            // The ghosts are offset by half a cycle, so they wobble in opposite directions.
            float wobble = (float) Math.sin(time * 1.5f + side * Math.PI) * WOBBLE;
            // Alpha starts at 0.55 and goes to 0 as fade reaches zero.
            float alpha = 0.55f * fade;

            poseStack.m_85836_();
            // The vertical shift is 0 at the start and reaches sink by the end of the fade.
            poseStack.m_252880_(sideSign * OFFSET + wobble, sink * (1f - fade), Z_BIAS * sideSign);

            VertexConsumer consumer = buffer.m_6299_(renderType);
            // colors must hold at least 6 floats, three per side.
            m_117386_().m_7695_(
                    poseStack, consumer, packedLight,
                    OverlayTexture.f_118083_,
                    colors[side * 3], colors[side * 3 + 1], colors[side * 3 + 2], alpha);

            // Each push is matched by this pop, so the pose stack is restored for later layers.
            poseStack.m_85849_();
        }
    }
}
