/*
 * Scales and tints players who have an active immune-bar state, read per UUID from static state in
 * ImmuneBarStateS2CPacket. The Pre handler grows the model and sets an orange shader colour. The
 * Post handler flushes this player's draws and puts the colour back to white, and both handlers
 * check isActive first.
 */
package com.taldania.marrelics.client;

import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.client.renderer.MultiBufferSource;
import com.taldania.marrelics.network.packet.ImmuneBarStateS2CPacket;

import java.util.UUID;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ClientRenderHandler {

    @SubscribeEvent
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        UUID id = player.m_20148_();

        if (!ImmuneBarStateS2CPacket.isActive(id)) return;

        float growth = ImmuneBarStateS2CPacket.getGrowth(id);
        float shrink = ImmuneBarStateS2CPacket.getShrink(id);

        // The larger of growth and shrink sets the size: growth 0.6 and shrink 0.2 give size 0.6
        // and scale 1.15.
        float size = Math.max(growth, shrink);
        float scale = 1.0f + 0.25f * size;

        // Near-zero sizes leave the pose stack untouched: size 0.002 adds only 0.0005, which is
        // below the 0.001 cutoff.
        if (0.25f * size > 0.001f) {
            event.getPoseStack().m_85841_(scale, scale, scale);
        }

        // Models already buffered are drawn first, so only this player's models, drawn when the
        // Post event flushes the buffers, are tinted by the orange shader colour.
        if (event.getMultiBufferSource() instanceof MultiBufferSource.BufferSource buffers) {
            buffers.m_109911_();
        }
        RenderSystem.setShaderColor(1.0F, 0.5F, 0.0F, 1.0F);
    }

    @SubscribeEvent
    public static void onRenderPlayerPost(RenderPlayerEvent.Post event) {
        Player player = event.getEntity();
        UUID id = player.m_20148_();

        if (!ImmuneBarStateS2CPacket.isActive(id)) return;
        // Flushing here, while the colour is still orange, draws this player's buffered models
        // tinted before the reset below.
        if (event.getMultiBufferSource() instanceof MultiBufferSource.BufferSource buffers) {
            buffers.m_109911_();
        }
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

}
