/*
 * Draws a lock over every Curios slot of an open container screen while the local player has the
 * SHADOW_VOID effect. It runs on Forge's client event bus during the container foreground pass.
 * Slots are picked by their runtime class name. Each match gets a dark square and then a
 * half-scale tinted lock texture, drawn with the depth test off.
 */
package com.taldania.marrelics.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.taldania.marrelics.registry.ModEffects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ContainerScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "marrelics", value = Dist.CLIENT)
public class ShadowVoidLockRenderer {

    private static final ResourceLocation LOCK_TEXTURE =
            new ResourceLocation("marrelics", "textures/gui/lock_chains.png");

    @SubscribeEvent
    public static void onContainerRender(ContainerScreenEvent.Render.Foreground event) {
        Player player = Minecraft.m_91087_().f_91074_;
        // Returns early when no local player exists, such as before a world is joined.
        if (player == null) return;
        if (!player.m_21023_(ModEffects.SHADOW_VOID.get())) return;

        AbstractContainerScreen<?> screen = event.getContainerScreen();
        AbstractContainerMenu menu     = screen.m_6262_();

        // Итерируем только слоты Curios
        // Отфильтровываем через имя класса слота
        GuiGraphics gui = event.getGuiGraphics();

        // Slots are picked by class-name substring, so any slot class whose name contains
        // "CurioSlot" matches, the cosmetic variant included.
        for (Slot slot : menu.f_38839_) {
            String className = slot.getClass().getName();
            if (className.contains("CurioSlot") || className.contains("CosmeticCurioSlot")) {
                int x = slot.f_40220_;
                int y = slot.f_40221_;

                // Тёмная подложка под замок
                RenderSystem.disableDepthTest();
                // The 16x16 fill sits at z 300. The colour is a packed ARGB int, 0xA0000000, which
                // is partly transparent black.
                gui.m_280046_(x, y, x + 16, y + 16, 300, -1610612736);

                // Замок — масштабируем до 0.5 через push/pop
                PoseStack pose = gui.m_280168_();
                pose.m_85836_();
                // The lock goes at z 350, above the backdrop. At 0.5 scale the 32x32 texture
                // covers exactly the 16x16 slot.
                pose.m_252880_(x, y, 350.0f);
                pose.m_85841_(0.5f, 0.5f, 1.0f);
                RenderSystem.setShader(GameRenderer::m_172817_);
                RenderSystem.setShaderColor(0.7f, 0.5f, 0.9f, 0.85f);
                gui.m_280163_(LOCK_TEXTURE, 0, 0, 0.0f, 0.0f, 32, 32, 32, 32);
                // Resets the tint to opaque white so later GUI draws are not tinted purple.
                RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
                pose.m_85849_();

                // Restores the depth test for the rest of the screen's rendering.
                RenderSystem.enableDepthTest();
            }
        }
    }
}
