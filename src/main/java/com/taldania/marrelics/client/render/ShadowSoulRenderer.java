package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.taldania.marrelics.client.ClientShadowRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws a glowing, breathing marker above each of the local player's own shadows. Only the owner
 * sees it, and it is drawn through walls via {@link ThroughWallsRenderType}.
 */
@Mod.EventBusSubscriber(modid = "marrelics", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ShadowSoulRenderer {

    /** Markers further than this from the camera are skipped. */
    private static final double RANGE = 64.0;
    /**
     * Squared once so the distance check per entity avoids a square root for markers that are then
     * skipped.
     */
    private static final double RANGE_SQR = RANGE * RANGE;

    /** Ticks per breath cycle of the marker. */
    private static final float BREATH_TICKS = 47.0F;

    /** Marker half-size per block of distance, so it keeps a roughly constant size on screen. */
    private static final double SCREEN_SHARE = 0.045;

    /** Smallest marker half-size. */
    private static final double MIN_HALF = 0.16;

    /** Largest marker half-size. */
    private static final double MAX_HALF = 1.3;

    /** Three layers: a dim outer glow, a brighter middle and a near-white core. */
    private static final float[] LAYER_SCALE = {1.0F, 0.58F, 0.26F};
    private static final float[] LAYER_ALPHA = {0.30F, 0.52F, 0.95F};

    /** Violet outer layers with a pale core. */
    private static final float[][] LAYER_COLOUR = {
            {0.40F, 0.10F, 0.72F},
            {0.62F, 0.30F, 0.95F},
            {0.88F, 0.76F, 1.0F}
    };

    private ShadowSoulRenderer() {}

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Only one stage is drawn, otherwise the marker would be emitted once per stage per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;

        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        LocalPlayer self = mc.f_91074_;
        if (level == null || self == null) return;

        float partialTicks = event.getPartialTick();
        double time = level.m_46467_() + partialTicks;
        Vec3 cameraPos = event.getCamera().m_90583_();
        Vector3f left = event.getCamera().m_252775_();
        Vector3f up = event.getCamera().m_253028_();

        Matrix4f matrix4f = event.getPoseStack().m_85850_().m_252922_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        VertexConsumer buffer = null;

        for (Entity entity : level.m_104735_()) {
            if (entity == self || !entity.m_6084_()) continue;
            if (!ClientShadowRegistry.isShadow(entity)) continue;
            if (!ClientShadowRegistry.isOwnedBy(entity, self.m_20148_())) continue;

            Vec3 pos = entity.m_20318_(partialTicks).m_82520_(0.0, entity.m_20206_() + 0.45, 0.0);
            double distSqr = cameraPos.m_82557_(pos);
            if (distSqr > RANGE_SQR) continue;

            // Each shadow breathes at its own offset, keyed on its entity id.
            double phase = BubbleShell.wrapPhase(
                    time * ((float) (Math.PI * 2.0) / BREATH_TICKS) + entity.m_19879_() * 0.7);
            // Size grows with distance to stay roughly constant on screen: at 10 blocks, 10 ×
            // 0.045 = 0.45; clamped between 0.16 and 1.3.
            double half = Mth.m_14008_(Math.sqrt(distSqr) * SCREEN_SHARE, MIN_HALF, MAX_HALF);
            // Breath swings between 0.56 and 1.0 and scales both size and alpha.
            float breath = 0.78F + 0.22F * Mth.m_14031_((float) phase);

            // The buffer is fetched lazily, so frames without an owned shadow in range touch no
            // batch.
            if (buffer == null) {
                buffer = buffers.m_6299_(ThroughWallsRenderType.GLOW);
            }
            for (int layer = 0; layer < LAYER_SCALE.length; layer++) {
                float[] colour = LAYER_COLOUR[layer];
                billboard(buffer, matrix4f, left, up,
                        pos.f_82479_ - cameraPos.f_82479_,
                        pos.f_82480_ - cameraPos.f_82480_,
                        pos.f_82481_ - cameraPos.f_82481_,
                        half * LAYER_SCALE[layer] * breath,
                        colour[0], colour[1], colour[2], LAYER_ALPHA[layer] * breath);
            }
        }
        if (buffer != null) {
            // Ending the batch right away draws the markers now, within this stage, rather than at
            // a later flush.
            buffers.m_109912_(ThroughWallsRenderType.GLOW);
        }
    }

    /** One camera-facing quad centred on ({@code cx}, {@code cy}, {@code cz}), relative to the camera. */
    private static void billboard(VertexConsumer buffer, Matrix4f matrix4f, Vector3f right, Vector3f up,
            double cx, double cy, double cz, double half,
            float red, float green, float blue, float alpha) {
        double rx = right.x() * half, ry = right.y() * half, rz = right.z() * half;
        double ux = up.x() * half, uy = up.y() * half, uz = up.z() * half;
        GroundGlow.vertex(buffer, matrix4f, cx - rx - ux, cy - ry - uy, cz - rz - uz, red, green, blue, alpha);
        GroundGlow.vertex(buffer, matrix4f, cx - rx + ux, cy - ry + uy, cz - rz + uz, red, green, blue, alpha);
        GroundGlow.vertex(buffer, matrix4f, cx + rx + ux, cy + ry + uy, cz + rz + uz, red, green, blue, alpha);
        GroundGlow.vertex(buffer, matrix4f, cx + rx - ux, cy + ry - uy, cz + rz - uz, red, green, blue, alpha);
    }
}
