/*
 * Builds orange-tinted copies of player skins for the immune bar, cached per owner UUID.
 * getOrangeSkin returns a cached location when present; otherwise, on the render thread, it reads
 * the player's current skin back from the GPU, recolours it pixel by pixel in createOrangeFromGPU,
 * and registers the result with the texture manager. The cache keeps up to four skins, evicting
 * the earliest inserted, and clear empties it on logout.
 */
package com.taldania.marrelics.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.opengl.GL11;

/**
 * Client-side cache of orange-tinted player skins for the immune bar.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ImmuneBarSkinCache {

    /**
     * The cache holds at most four skins because eviction runs while the size is still at least
     * this value.
     */
    private static final int MAX_CACHE = 4;
    private static final Map<UUID, ResourceLocation> ORANGE_SKINS = new LinkedHashMap<>();

    /**
     * Pull the player's skin from GPU and color it orange.
     * Returns null if we're not on the render thread or the skin isn't available.
     */
    public static ResourceLocation getOrangeSkin(UUID ownerUUID) {
        // Failures are never cached, so a miss simply retries later.
        if (ORANGE_SKINS.containsKey(ownerUUID)) {
            return ORANGE_SKINS.get(ownerUUID);
        }

        if (!RenderSystem.isOnRenderThread()) {
            return null;
        }

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return null;

        Player player = mc.f_91073_.m_46003_(ownerUUID);
        if (!(player instanceof AbstractClientPlayer acp)) {
            return null;
        }

        ResourceLocation skinLoc = acp.m_108560_();
        AbstractTexture texture = mc.m_91097_().m_118506_(skinLoc);
        // The skin must already be a loaded texture with a positive GL id before its pixels can be
        // read.
        if (texture == null) return null;

        int glId = texture.m_117963_();
        if (glId <= 0) return null;

        // Evict the oldest entries first.
        while (ORANGE_SKINS.size() >= MAX_CACHE) {
            Map.Entry<UUID, ResourceLocation> oldest = ORANGE_SKINS.entrySet().iterator().next();
            mc.m_91097_().m_118513_(oldest.getValue());
            ORANGE_SKINS.remove(oldest.getKey());
        }

        ResourceLocation orangeLoc = createOrangeFromGPU(glId, ownerUUID);
        if (orangeLoc != null) {
            ORANGE_SKINS.put(ownerUUID, orangeLoc);
        }

        return orangeLoc;
    }

    private static ResourceLocation createOrangeFromGPU(int glId, UUID ownerUUID) {
        RenderSystem.bindTexture(glId);

        int width = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
        int height = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);

        if (width <= 0 || height <= 0) return null;

        // This buffer receives the level-0 image as RGBA bytes, four per pixel.
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4);
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buffer);
        buffer.rewind();

        NativeImage orangeImage = new NativeImage(width, height, false);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pos = (y * width + x) * 4;
                int alpha = buffer.get(pos + 3) & 0xFF;

                if (alpha == 0) {
                    orangeImage.m_84988_(x, y, 0);
                } else {
                    int r = buffer.get(pos) & 0xFF;
                    int g = buffer.get(pos + 1) & 0xFF;
                    int b = buffer.get(pos + 2) & 0xFF;

                    // A strong orange base with a faint trace of the source colour; 100,100,100
                    // becomes 231,122,5. Red reaches exactly 255 at full input.
                    int newR = Math.min(255, (int)(r * 0.15 + 216.75));
                    int newG = Math.min(255, (int)(g * 0.15 + 107.95));
                    int newB = Math.min(255, (int)(b * 0.05));

                    // Unlike the illusion tint, the source alpha is kept unchanged.
                    orangeImage.m_84988_(x, y, (alpha << 24) | (newB << 16) | (newG << 8) | newR);
                }
            }
        }

        DynamicTexture orangeTexture = new DynamicTexture(orangeImage);
        // The location is named from the UUID's hashCode, not from the full UUID string.
        ResourceLocation orangeLoc = new ResourceLocation("marrelics", "dynamic/immune_orange_" + ownerUUID.hashCode());
        Minecraft.m_91087_().m_91097_().m_118495_(orangeLoc, orangeTexture);

        return orangeLoc;
    }

    /**
     * Every cached location is handed back to the texture manager before the map is emptied.
     */
    public static void clear() {
        TextureManager tm = Minecraft.m_91087_().m_91097_();
        for (ResourceLocation loc : ORANGE_SKINS.values()) {
            tm.m_118513_(loc);
        }
        ORANGE_SKINS.clear();
    }

    @SubscribeEvent
    public static void onClientDisconnect(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }
}
