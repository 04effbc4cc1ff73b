/*
 * Each frame, once the entities are drawn, draws a bubble around every player whose shield the
 * client state reports active for the current game time. Each shield passes a chain of skips:
 * owner not found or failing the player checks, intensity too low, radius too small, box off
 * screen or too far, camera inside with the setting off. It then scales the shell from the
 * shield's charge, gathering and fading, builds it through BubbleShell, and emits the membrane and
 * the glow into their own render types, ending each batch straight away.
 */
package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.taldania.marrelics.client.ManaShieldClientState;
import com.taldania.marrelics.config.ClientConfig;

import java.util.Collection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Draws the mana shield bubble around each player with an active shield, as a
 * {@link BubbleShell} membrane and its glow.
 */
@Mod.EventBusSubscriber(modid = "marrelics", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ManaShieldRenderer {
    /** The period of the shell's breathing, in ticks. */
    private static final float SWELL_TICKS = 74.0F;
    /** How visible the shell is while the camera is inside it. */
    private static final float INSIDE_VISIBILITY = 0.45F;
    /**
     * Squared so it can be compared with the squared camera distance without a root: 48 × 48 =
     * 2304 blocks squared.
     */
    private static final double RENDER_RANGE_SQR = 48.0D * 48.0D;

    /**
     * One style is shared by every shield; the numbers in it are read by BubbleShell, not by this
     * class.
     */
    private static final BubbleShell.Style STYLE = new BubbleShell.Style(
            BubbleMembraneRenderType.MANA, 3.0F,
            new float[] {0.14F, 0.26F, 0.62F}, new float[] {0.60F, 0.88F, 1.0F},
            0.42F, 0.58F,
            new float[] {0.12F, 0.42F, 1.0F}, new float[] {0.72F, 0.96F, 1.0F},
            0.45F, 0.95F, 0.55F,
            0.20F, 0.28F, 0.45F, 0.25F);

    private ManaShieldRenderer() {
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The event fires once per stage, so this stage check keeps the shells to a single draw
        // per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            return;
        }
        long gameTime = level.m_46467_();
        // With no active shield, none of the frame setup below is done.
        Collection<ManaShieldClientState.Shield> shields = ManaShieldClientState.activeShields(gameTime);
        if (shields.isEmpty()) {
            return;
        }

        float partialTick = event.getPartialTick();
        // The partial tick makes the breathing move smoothly between ticks: game time 100 at
        // partial tick 0.5 gives 100.5.
        double time = gameTime + partialTick;
        Vec3 camera = event.getCamera().m_90583_();
        boolean showInside = ClientConfig.firstPersonShields();
        // Both matrices are read once before the loop; the loop never pushes or pops the stack, so
        // every shield uses the same ones.
        Matrix4f matrix = event.getPoseStack().m_85850_().m_252922_();
        Matrix3f normal = event.getPoseStack().m_85850_().m_252943_();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();

        for (ManaShieldClientState.Shield shield : shields) {
            Player owner = level.m_46003_(shield.playerId());
            if (owner == null || owner.m_213877_() || owner.m_5833_() || owner.m_20145_()) {
                continue;
            }

            float intensity = shield.intensity(gameTime, partialTick);
            if (intensity <= 0.01F) {
                continue;
            }

            Vec3 feet = owner.m_20318_(partialTick);
            double centreY = feet.f_82480_ + BubbleShell.centreY(owner);

            // The charge dims the film and the glow and damps the breathing swell.
            float fading = shield.fading(gameTime, partialTick);
            float charge = shield.charge(gameTime, partialTick);
            // Charge 0 leaves the film at 0.18 but the glow at 0; charge 0.5 gives film 0.59 and
            // glow 0.25, so the glow falls off faster.
            float filmDim = 0.18F + 0.82F * charge;
            float glowDim = charge * charge;
            // At charge 0 the swell keeps 15% of its amplitude; at charge 1 it keeps all of it.
            float swell = BubbleShell.breathe(time, shield.phase(), SWELL_TICKS) * (0.15F + 0.85F * charge);
            // The gathering overshoot maps 0 to a quarter size and 1 to full size; with swell 1
            // and fading 0 the next line multiplies this by 1.022, and with fading 1 by about
            // 0.82.
            float scale = 0.25F + 0.75F * BubbleShell.overshoot(shield.gathering(gameTime, partialTick));
            // The swell grows the shell slightly, and fading shrinks it.
            scale *= 1.0F + 0.022F * swell - 0.20F * fading;

            float ry = BubbleShell.radiusY(owner, scale);
            float rxz = BubbleShell.radiusXZ(ry);
            // A shell this small would not show, so it is skipped before any culling work.
            if (ry <= 0.01F) {
                continue;
            }
            AABB bounds = new AABB(
                    feet.f_82479_ - rxz, centreY - ry, feet.f_82481_ - rxz,
                    feet.f_82479_ + rxz, centreY + ry, feet.f_82481_ + rxz);
            // Culled when its box is outside the view, or when its centre is more than 48 blocks
            // from the camera.
            if (!event.getFrustum().m_113029_(bounds)
                    || camera.m_82531_(feet.f_82479_, centreY, feet.f_82481_) > RENDER_RANGE_SQR) {
                continue;
            }

            boolean inside = BubbleShell.cameraInside(camera, feet.f_82479_, centreY, feet.f_82481_, rxz, ry);
            if (inside && !showInside) {
                continue;
            }
            // Inside the shell it is drawn at 0.45 of its intensity, so it does not cover the
            // view.
            float visibility = intensity * (inside ? INSIDE_VISIBILITY : 1.0F);

            // The centre goes in twice: once relative to the camera, and once in world coordinates
            // next to the camera position.
            BubbleShell.build(STYLE, feet.f_82479_ - camera.f_82479_, centreY - camera.f_82480_, feet.f_82481_ - camera.f_82481_,
                    rxz, ry, camera, feet.f_82479_, centreY, feet.f_82481_, time, swell, shield.phase(), null);

            VertexConsumer membrane = buffers.m_6299_(STYLE.membrane());
            BubbleShell.emitMembrane(STYLE, membrane, matrix, normal, visibility * filmDim);
            // Ending the membrane's batch before the glow's buffer is taken draws this shield's
            // membrane before its glow.
            buffers.m_109912_(STYLE.membrane());

            VertexConsumer glow = buffers.m_6299_(GroundGlowRenderType.GLOW);
            BubbleShell.emitGlow(STYLE, glow, matrix, visibility * glowDim, swell);
            buffers.m_109912_(GroundGlowRenderType.GLOW);
        }
    }
}
