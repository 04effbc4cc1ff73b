/*
 * Draws a small pulsing red square that floats and bobs above each living entity with the spike,
 * once entities have rendered. Each quad is moved relative to the camera, turned to face it and
 * scaled by that entity's own pulse. All quads share one consumer and are flushed together after
 * the loop.
 */
package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.taldania.marrelics.client.CrimsonGuardClientVisuals;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Small pulsing red shield billboard above living entities that carry the
 * Crimson Guard spike.
 */
@Mod.EventBusSubscriber(modid = "marrelics", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CrimsonGuardShieldRenderer {

    private static final ResourceLocation SHIELD_TEXTURE =
            new ResourceLocation("marrelics", "textures/entity/crimson_guard_shield.png");

    private CrimsonGuardShieldRenderer() {}

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Runs once per frame at this stage only; other stages of the same event are ignored.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;

        Vec3 cam = event.getCamera().m_90583_();
        float delta = event.getPartialTick();
        MultiBufferSource.BufferSource buffer = mc.m_91269_().m_110104_();
        // One consumer serves every entity; its batch is ended once, after the loop.
        VertexConsumer vc = buffer.m_6299_(RenderType.m_110458_(SHIELD_TEXTURE));

        for (Entity e : level.m_104735_()) {
            if (!(e instanceof LivingEntity living)) continue;
            if (!living.m_6084_() || !CrimsonGuardClientVisuals.hasSpike(living)) continue;
            // The box is grown by one block, so the marker above the head is still drawn when it
            // is in view but the body is not.
            if (!event.getFrustum().m_113029_(living.m_20191_().m_82400_(1.0))) continue;

            // Positions are interpolated between the last and current tick by the partial tick,
            // then made relative to the camera.
            double x = Mth.m_14139_(delta, living.f_19790_, living.m_20185_()) - cam.f_82479_;
            // Half a block above the top of the entity, bobbing up to 0.06 blocks either way.
            double y = Mth.m_14139_(delta, living.f_19791_, living.m_20186_()) + living.m_20206_() + 0.5
                    + Math.sin((living.f_19797_ + delta) * 0.12) * 0.06 - cam.f_82480_;
            double z = Mth.m_14139_(delta, living.f_19792_, living.m_20189_()) - cam.f_82481_;

            // Pulse swings between 0.6 and 1.0, so size runs from 0.015 to 0.025 and alpha from
            // 0.51 to 0.85. The quad spans 16 units, so at peak it is 16 * 0.025 = 0.4 blocks
            // wide.
            float pulse = 0.8F + (float) Math.sin((living.f_19797_ + delta) * 0.15) * 0.2F;
            float size = 0.025F * pulse;

            PoseStack poseStack = event.getPoseStack();
            poseStack.m_85836_();
            poseStack.m_85837_(x, y, z);
            // Rotating by the camera orientation keeps the quad facing the viewer.
            poseStack.m_252781_(mc.m_91290_().m_253208_());
            poseStack.m_85841_(size, size, size);

            int packed = mc.m_91290_().m_114394_(living, delta);
            float r = 1.0F;
            float g = 0.2F;
            float b = 0.2F;
            float a = 0.85F * pulse;

            Matrix4f pose = poseStack.m_85850_().m_252922_();
            Matrix3f normal = poseStack.m_85850_().m_252943_();

            // Corners go round in order, with UVs 0..1 covering the whole texture. The normal is
            // +Z in the quad's own frame.
            vc.m_252986_(pose, -8, -8, 0).m_85950_(r, g, b, a).m_7421_(0, 0)
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(packed).m_252939_(normal, 0, 0, 1).m_5752_();
            vc.m_252986_(pose, 8, -8, 0).m_85950_(r, g, b, a).m_7421_(1, 0)
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(packed).m_252939_(normal, 0, 0, 1).m_5752_();
            vc.m_252986_(pose, 8, 8, 0).m_85950_(r, g, b, a).m_7421_(1, 1)
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(packed).m_252939_(normal, 0, 0, 1).m_5752_();
            vc.m_252986_(pose, -8, 8, 0).m_85950_(r, g, b, a).m_7421_(0, 1)
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(packed).m_252939_(normal, 0, 0, 1).m_5752_();

            // Popping restores the stack before the next entity.
            poseStack.m_85849_();
        }

        buffer.m_109912_(RenderType.m_110458_(SHIELD_TEXTURE));
    }
}
