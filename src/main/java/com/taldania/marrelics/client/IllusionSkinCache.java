/*
 * Produces a recoloured copy of a player's current skin texture for illusions, keyed by owner
 * UUID. getYellowSkin serves cached locations first; on a miss it reads the skin's pixels back
 * from the GPU, tints each one in createYellowFromGPU, and registers the result with the texture
 * manager as a new dynamic texture. The GL work must run on the render thread. Cached textures are
 * handed back to the texture manager on eviction, in clear, and when the client logs out.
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
 * Client-side cache of yellow-tinted player skins for illusions.
 * Takes the player's current skin from GPU and colors it gold.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class IllusionSkinCache {

    /**
     * The eviction loop runs while the size is at least this value, so the map never holds more
     * than two skins; a third owner pushes out the oldest one.
     */
    private static final int MAX_CACHE = 2;

    /**
     * LinkedHashMap keeps insertion order, and lookups do not reorder it, so the first entry is
     * always the one inserted earliest.
     */
    private static final Map<UUID, ResourceLocation> YELLOW_SKINS = new LinkedHashMap<>();

    /**
     * Pull the player's skin from GPU and color it yellow.
     * Returns null if we're not on the render thread or the skin isn't available.
     */
    public static ResourceLocation getYellowSkin(UUID ownerUUID) {
        // Only non-null results are ever stored, so a failed build is retried on the next call,
        // while a hit needs no render thread.
        if (YELLOW_SKINS.containsKey(ownerUUID)) {
            return YELLOW_SKINS.get(ownerUUID);
        }

        // Everything below binds a texture and reads GPU memory, which is only allowed on the
        // render thread.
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
        if (texture == null) return null;
        int glId = texture.m_117963_();
        if (glId <= 0) return null;

        // Evict the oldest entries first.
        while (YELLOW_SKINS.size() >= MAX_CACHE) {
            Map.Entry<UUID, ResourceLocation> oldest = YELLOW_SKINS.entrySet().iterator().next();
            mc.m_91097_().m_118513_(oldest.getValue());
            YELLOW_SKINS.remove(oldest.getKey());
        }

        ResourceLocation yellowLoc = createYellowFromGPU(glId, ownerUUID);
        if (yellowLoc != null) {
            YELLOW_SKINS.put(ownerUUID, yellowLoc);
        }

        return yellowLoc;
    }

    private static ResourceLocation createYellowFromGPU(int glId, UUID ownerUUID) {
        RenderSystem.bindTexture(glId);

        int width = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
        int height = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
        if (width <= 0 || height <= 0) return null;

        // Four bytes per pixel for RGBA; a 64x64 skin needs 16384 bytes.
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4);
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buffer);
        buffer.rewind();

        NativeImage yellowImage = new NativeImage(width, height, false);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pos = (y * width + x) * 4;
                int alpha = buffer.get(pos + 3) & 0xFF;

                // Fully transparent pixels stay fully transparent instead of being tinted.
                if (alpha == 0) {
                    yellowImage.m_84988_(x, y, 0);
                } else {
                    int r = buffer.get(pos) & 0xFF;
                    int g = buffer.get(pos + 1) & 0xFF;
                    int b = buffer.get(pos + 2) & 0xFF;

                    // Each channel keeps a little of its colour over a fixed yellow base, and
                    // alpha is halved; a pixel of 100,100,100,255 becomes 208,170,10,127. Red
                    // peaks at exactly 255.
                    int newR = Math.min(255, (int)(r * 0.3 + 178.5));
                    int newG = Math.min(255, (int)(g * 0.3 + 140.0));
                    int newB = Math.min(255, (int)(b * 0.1));
                    int newA = (int)(alpha * 0.5);

                    // Alpha goes in the top byte and red in the lowest, with blue and green
                    // between them.
                    yellowImage.m_84988_(x, y, (newA << 24) | (newB << 16) | (newG << 8) | newR);
                }
            }
        }

        DynamicTexture yellowTexture = new DynamicTexture(yellowImage);
        // The full UUID string makes the location unique per owner.
        ResourceLocation yellowLoc = new ResourceLocation("marrelics", "dynamic/illusion_yellow_" + ownerUUID);
        Minecraft.m_91087_().m_91097_().m_118495_(yellowLoc, yellowTexture);

        return yellowLoc;
    }

    public static void clear() {
        TextureManager tm = Minecraft.m_91087_().m_91097_();
        for (ResourceLocation loc : YELLOW_SKINS.values()) {
            tm.m_118513_(loc);
        }
        YELLOW_SKINS.clear();
    }

    @SubscribeEvent
    public static void onClientDisconnect(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }
}
