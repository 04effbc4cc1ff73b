/*
 * Each frame, once entities are drawn, fetches the active Blood Shield bubbles from
 * BloodShieldClientState and looks up each owner in the client level. A bubble is skipped when its
 * owner is missing, removed or invisible, when it has nearly faded, when it is off-screen or
 * beyond 48 blocks, or when it encloses the camera and the config hides such shields. For each
 * bubble that is left it derives a heartbeat, a size from inflation, beat and collapse, and two
 * radii around the owner's interpolated body centre. It then builds the shell with a per-point
 * impact function and emits the membrane and the ground glow, ending each render type's batch in
 * turn.
 */
package com.taldania.marrelics.client.render;

import com.taldania.marrelics.client.BloodShieldClientState;
import com.taldania.marrelics.config.ClientConfig;

import java.util.Collection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Draws the Blood Shield bubble around each entity with a raised shield
 * ({@link BloodShieldClientState}), as a {@link BubbleShell} like the mana shield's: the same
 * membrane film tinted blood red, beating like a heart, with a ring spreading from each impact.
 */
@Mod.EventBusSubscriber(modid = "marrelics", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BloodShieldRenderer {
    /** The period of the heartbeat, in ticks, and where in it the second thump falls. */
    private static final float BEAT_TICKS = 26.0F;
    private static final float SECOND_BEAT = 0.32F;
    /**
     * Multiplies the visibility when the camera sits inside the shell, so a bubble at full
     * intensity seen from inside draws at 45%.
     */
    private static final float INSIDE_VISIBILITY = 0.45F;
    /**
     * Compared with the camera's squared distance to the bubble centre, so bubbles more than 48
     * blocks away are skipped without taking a square root.
     */
    private static final double RENDER_RANGE_SQR = 48.0D * 48.0D;

    private static final BubbleShell.Style STYLE = new BubbleShell.Style(
            BubbleMembraneRenderType.MANA, 3.0F,
            new float[] {0.36F, 0.02F, 0.05F}, new float[] {0.92F, 0.16F, 0.14F},
            0.42F, 0.58F,
            new float[] {0.55F, 0.02F, 0.04F}, new float[] {1.0F, 0.42F, 0.32F},
            0.45F, 0.95F, 0.55F,
            0.20F, 0.28F, 0.45F, 0.25F);

    private BloodShieldRenderer() {
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The event fires for several stages each frame; drawing only at AFTER_ENTITIES gives the
        // bubbles a single pass, laid over the entities already drawn.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) return;
        long gameTime = level.m_46467_();
        Collection<BloodShieldClientState.Bubble> bubbles = BloodShieldClientState.activeBubbles(gameTime);
        if (bubbles.isEmpty()) return;

        float partialTick = event.getPartialTick();
        // Fractional time keeps the beat and the impact rings moving smoothly between ticks.
        double time = gameTime + partialTick;
        Vec3 camera = event.getCamera().m_90583_();
        Matrix4f matrix = event.getPoseStack().m_85850_().m_252922_();
        Matrix3f normal = event.getPoseStack().m_85850_().m_252943_();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();

        for (BloodShieldClientState.Bubble bubble : bubbles) {
            Entity owner = level.m_6815_(bubble.entityId());
            // The owner may not be loaded on this client, or it may be removed or invisible; in
            // any of these cases its bubble is skipped.
            if (owner == null || owner.m_213877_() || owner.m_20145_()) continue;
            float intensity = bubble.intensity(gameTime, partialTick);
            if (intensity <= 0.01F) continue;

            // Interpolated, so the bubble follows the owner without jumping at each tick.
            Vec3 feet = owner.m_20318_(partialTick);
            double centreY = feet.f_82480_ + BubbleShell.centreY(owner);
            float charge = bubble.charge(gameTime, partialTick);
            // The beat swells the shell; an empty shield keeps 15% of it, as the mana shield does.
            float beat = BubbleShell.heartbeat(time, bubble.phase(), BEAT_TICKS, SECOND_BEAT) * (0.15F + 0.85F * charge);
            // Inflation runs from a quarter size to full: an overshoot of 0 gives 0.25 and an
            // overshoot of 1 gives 1.0.
            float scale = 0.25F + 0.75F * BubbleShell.overshoot(bubble.inflation(gameTime, partialTick));
            // A full beat of 1 with no collapse grows the shell by 2.2%, while a full collapse
            // alone shrinks it by 20%, to 0.8.
            scale *= 1.0F + 0.022F * beat - 0.20F * bubble.collapse(gameTime, partialTick);
            float ry = BubbleShell.radiusY(owner, scale);
            float rxz = BubbleShell.radiusXZ(ry);
            if (ry <= 0.01F) continue;
            AABB bounds = new AABB(feet.f_82479_ - rxz, centreY - ry, feet.f_82481_ - rxz,
                    feet.f_82479_ + rxz, centreY + ry, feet.f_82481_ + rxz);
            if (!event.getFrustum().m_113029_(bounds)
                    || camera.m_82531_(feet.f_82479_, centreY, feet.f_82481_) > RENDER_RANGE_SQR) continue;
            boolean inside = BubbleShell.cameraInside(camera, feet.f_82479_, centreY, feet.f_82481_, rxz, ry);
            // A bubble that encloses the camera is hidden unless the client config allows
            // first-person shields.
            if (inside && !ClientConfig.firstPersonShields()) continue;
            float visibility = intensity * (inside ? INSIDE_VISIBILITY : 1.0F);

            // The centre is passed twice, once relative to the camera and once in world
            // coordinates alongside the camera position; build runs before both emits.
            BubbleShell.build(STYLE, feet.f_82479_ - camera.f_82479_, centreY - camera.f_82480_, feet.f_82481_ - camera.f_82481_,
                    rxz, ry, camera, feet.f_82479_, centreY, feet.f_82481_, time, beat, bubble.phase(),
                    impacts(bubble, gameTime, partialTick));
            // Membrane opacity keeps 18% at an empty charge and reaches full visibility at a
            // charge of 1.
            BubbleShell.emitMembrane(STYLE, buffers.m_6299_(STYLE.membrane()), matrix, normal,
                    visibility * (0.18F + 0.82F * charge));
            buffers.m_109912_(STYLE.membrane());
            // The glow follows the square of the charge, so at half charge it draws at a quarter
            // of its strength.
            BubbleShell.emitGlow(STYLE, buffers.m_6299_(GroundGlowRenderType.GLOW), matrix, visibility * charge * charge, beat);
            buffers.m_109912_(GroundGlowRenderType.GLOW);
        }
    }

    /** Each impact as a ring spreading from the point the blow came from over half the shell. */
    private static BubbleShell.Detail impacts(BloodShieldClientState.Bubble bubble, long gameTime, float partialTick) {
        // Given a direction on the shell, sums the glow of every live impact at that point; null
        // entries in the impact list are skipped.
        return (sx, sy, sz) -> {
            float glow = 0.0F;
            for (BloodShieldClientState.Impact hit : bubble.impacts()) {
                if (hit == null) continue;
                // Age runs from 0 at the impact tick to 1 after IMPACT_TICKS; an impact from the
                // future or an expired one falls outside that range and adds nothing.
                float age = (gameTime - hit.tick() + partialTick) / BloodShieldClientState.IMPACT_TICKS;
                if (age < 0.0F || age >= 1.0F) continue;
                // Angle from the struck point, 0 there and 1 on the far pole.
                float away = (float) (Math.acos(Mth.m_14036_(sx * hit.x() + sy * hit.y() + sz * hit.z(), -1.0F, 1.0F)) / Math.PI);
                // The ring's centre moves from the struck point (away 0) to the equator (away 0.5)
                // as age goes from 0 to 1, dimming linearly; at age 0.4, for example, it stands at
                // 0.2 and glows at 60%.
                glow += BubbleShell.softBand(Math.abs(away - 0.5F * age), 0.05F) * (1.0F - age);
            }
            return glow;
        };
    }
}
