/*
 * Draws a full-screen frost texture over the local player's view whenever that player has a frost
 * entry. Opacity comes from the entry's growth times its presence, scaled by STRENGTH. The render
 * returns early when there is no player, no entry, or near-zero opacity. Depth state and the draw
 * tint are restored after the draw.
 */
package com.taldania.marrelics.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.taldania.marrelics.client.render.frost.FrostRender;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/**
 * Screen-edge frost overlay for the local player, driven by {@link FrostClientState}.
 */
@OnlyIn(Dist.CLIENT)
public final class FrostVignette {
    private static final ResourceLocation FROST =
            new ResourceLocation("textures/misc/powder_snow_outline.png");
    /**
     * Caps overlay opacity at 0.72 even when frost is fully grown and fully present.
     */
    private static final float STRENGTH = 0.72F;

    private FrostVignette() {
    }

    public static void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }
        FrostClientState.Frost frost = FrostClientState.get(mc.f_91074_.m_19879_());
        if (frost == null) {
            return;
        }
        double now = FrostRender.now();
        // Example: a half-grown coat (0.5) with presence 1 gives 0.5 × 1 × 0.72 = 0.36, and
        // thawing fades it toward zero.
        float alpha = frost.growth(now) * frost.presence(now) * STRENGTH;
        // Skips the draw and the state changes when the overlay would be barely visible.
        if (alpha <= 0.01F) {
            return;
        }
        // Draw the full-screen quad without depth testing or depth writes.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        graphics.m_280246_(1.0F, 1.0F, 1.0F, alpha);
        graphics.m_280398_(FROST, 0, 0, -90, 0.0F, 0.0F, width, height, width, height);
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        // Resets the tint to opaque white so later HUD draws are not faded by this alpha.
        graphics.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
    }
}
