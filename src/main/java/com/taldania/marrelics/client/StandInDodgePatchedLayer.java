/*
 * Renders two tinted, sideways-offset afterimages of an IllusionEntity or ShadowEntity as an Epic
 * Fight patched layer, while DodgeFlashClientState reports a dodge flash for that entity's UUID.
 * The entity type selects the colour table, the skin and whether the image sinks. The flash fade
 * then drives alpha and sinking.
 */
package com.taldania.marrelics.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.taldania.marrelics.entity.IllusionEntity;
import com.taldania.marrelics.entity.IllusionEntityRenderer;
import com.taldania.marrelics.entity.ShadowEntity;
import com.taldania.marrelics.entity.ShadowEntityRenderer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import yesman.epicfight.api.client.model.Meshes;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.patched.layer.PatchedLayer;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

@OnlyIn(Dist.CLIENT)
public class StandInDodgePatchedLayer extends PatchedLayer<LivingEntity, LivingEntityPatch<LivingEntity>, HumanoidModel<LivingEntity>, RenderLayer<LivingEntity, HumanoidModel<LivingEntity>>> {

    /**
     * Sideways distance of each copy from the body.
     */
    private static final float OFFSET = 0.32F;
    /**
     * Amplitude of the sine sway added to that offset.
     */
    private static final float WOBBLE = 0.04F;
    /**
     * Small depth offset, opposite for each copy, that keeps the two copies apart.
     */
    private static final float Z_BIAS = 0.01F;
    // Вертикальное смещение остаточного образа тени по мере угасания
    private static final float SHADOW_SINK = 0.18F;

    @Override
    protected void renderLayer(LivingEntityPatch<LivingEntity> patch, LivingEntity entity, RenderLayer<LivingEntity,
                                                      HumanoidModel<LivingEntity>> vanillaLayer, PoseStack poseStack,
                               MultiBufferSource buffer, int packedLight, OpenMatrix4f[] poseMatrices, float bob,
                               float limbSwing, float limbSwingAmount, float partialTicks) {
        float[] colors;
        ResourceLocation skin;
        float sink;
        if (entity instanceof IllusionEntity illusion) {
            colors = DodgeAfterimageLayer.ILLUSION_COLORS;
            skin = IllusionEntityRenderer.textureFor(illusion);
            sink = 0.0F;
        } else if (entity instanceof ShadowEntity shadow) {
            colors = DodgeAfterimageLayer.SHADOW_COLORS;
            skin = ShadowEntityRenderer.textureFor(shadow);
            sink = SHADOW_SINK;
        } else return;
        if (!DodgeFlashClientState.isActive(entity.m_20148_())) return;
        float fade = DodgeFlashClientState.getFade(entity.m_20148_(), partialTicks);
        if (fade <= 0.0F) return;

        SkinnedMesh mesh = Meshes.BIPED.get();
        // The shared biped mesh is initialized before each use in this frame.
        mesh.initialize();

        float time = entity.f_19797_ + partialTicks;
        RenderType renderType = RenderType.m_110473_(skin);
        // Copy 0 goes left (side -1) and copy 1 goes right. Each reads its RGB from entries
        // i*3..i*3+2, so the colour array needs at least six values.
        for (int i = 0; i < 2; i++) {
            float side = i == 0 ? -1 : 1;
            // The i*PI phase puts the two copies' sway in antiphase, so they wobble toward and
            // away from each other.
            float jitter = (float) Math.sin(time * 1.5F + i * Math.PI) * WOBBLE;
            // Example: fade 0.5 gives alpha 0.275.
            float alpha = 0.55F * fade;
            poseStack.m_85836_();
            // Sink grows as the flash fades. For a shadow at fade 0.5 the vertical shift is
            // 0.18*0.5 = 0.09, and illusions never shift because their sink is 0.
            poseStack.m_252880_(side * OFFSET + jitter, sink * (1.0F - fade), Z_BIAS * side);
            mesh.draw(poseStack, buffer, renderType, packedLight,
                    colors[i * 3], colors[i * 3 + 1], colors[i * 3 + 2], alpha, OverlayTexture.f_118083_,
                    patch.getArmature(), poseMatrices);
            // Each push is popped inside the loop, so the second copy's offsets do not add onto
            // the first's.
            poseStack.m_85849_();
        }
    }
}
