/*
 * Draws the armlet curio on one arm of its wearer. It makes the shared model follow the body,
 * picks the arm from the slot index, fits the model and draws the base layer. Outside a shadow
 * pass it then adds a glow layer scaled by the heartbeat intensity and a spark layer while a
 * discharge runs. Last, it carries the armlet's centre into the pose stack's drawing space and
 * passes it to the orb drawing.
 */
package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.taldania.marrelics.client.model.ArmletOfPainModel;
import com.taldania.marrelics.config.ClientConfig;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;
import org.joml.Vector4f;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;

public class ArmletOfPainRenderer implements ICurioRenderer {

    @Override
    public <T extends LivingEntity, M extends EntityModel<T>> void render(ItemStack stack, SlotContext slotContext,
            PoseStack poseStack, RenderLayerParent<T, M> renderLayerParent, MultiBufferSource buffer, int light,
            float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw,
            float headPitch) {
        LivingEntity entity = slotContext.entity();
        boolean shadow = ShaderPass.shadow();
        // With relic shadows turned off in the client config, a shadow pass draws nothing at all.
        if (shadow && !ClientConfig.relicShadows()) return;

        ArmletOfPainModel model = ArmletOfPainVisuals.model();
        ICurioRenderer.followBodyRotations(entity, model);
        // A right-handed player, or any non-player, gets even slot indices on the left arm and odd
        // ones on the right. A left-handed player gets the reverse.
        boolean left = ArmletOfPainVisuals.onLeftArm(entity, slotContext.index());
        ModelPart arm = left ? model.f_102812_ : model.f_102811_;

        // This must run before the base is drawn, because it reshapes the model for the arm. For a
        // slim, bare-wristed left arm the centre comes out at x = 5 - 0.5 - 1 = 3.5.
        Vector3f wrist = ArmletOfPainVisuals.fit(entity, left);
        ArmletOfPainVisuals.drawBase(left, poseStack, buffer.m_6299_(ArmletOfPainVisuals.base()), light, shadow);
        // A shadow pass keeps only the base silhouette.
        if (shadow) return;

        float intensity = ArmletOfPainVisuals.intensity(entity, partialTick);
        // Intensity is the glow level times a factor between 0.72 and 1, so a wearer with no glow
        // skips this layer.
        if (intensity > 0.01F) {
            ArmletOfPainVisuals.glowModel(left).render(
                    arm, poseStack, buffer.m_6299_(ArmletOfPainVisuals.glow()),
                    15728880, OverlayTexture.f_118083_,
                    intensity, intensity, intensity, 1F);
        }

        RenderType sparksType = ArmletSparks.renderType(entity);
        if (sparksType != null) {
            ArmletOfPainVisuals.sparksModel(left).render(
                    arm, poseStack, buffer.m_6299_(sparksType),
                    15728880, OverlayTexture.f_118083_,
                    1F, 1F, 1F, 1F);
        }

        // The armlet's centre, carried through the arm's transform into the
        // space the pose stack draws in
        poseStack.m_85836_();
        arm.m_104299_(poseStack);
        // Model units are sixteenths of the pose stack's unit, and w = 1 lets the translation of
        // the arm's transform apply.
        Vector4f centre = new Vector4f(wrist.x() / 16F, wrist.y() / 16F, wrist.z() / 16F, 1F);
        poseStack.m_85850_().m_252922_().transform(centre);
        poseStack.m_85849_();

        // The centre is passed even at zero intensity, because shine records the sighting before
        // it checks intensity, and the spark bursts depend on that sighting.
        ArmletOfPainVisuals.shine(
                entity, buffer, new Vector3f(centre.x(), centre.y(), centre.z()),
                intensity, 1F);
    }
}
