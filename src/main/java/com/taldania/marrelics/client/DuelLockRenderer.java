/*
 * Client event handlers that act only while DuelLockClientState reports the local player locked.
 * In a container screen they cancel every mouse press, every drag and the inventory key. Outside
 * screens they clear the inventory binding after each press. Post-render handlers draw an amber
 * tint and chain texture through drawChainLock on occupied container slots, hotbar slots and the
 * slot-40 stack. Messages go through notifyLocked, which throttles them.
 */
package com.taldania.marrelics.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

/**
 * Renders chain overlays on inventory slots when player is duel-locked.
 * Blocks container clicks, dragging and the inventory key while engaged.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "marrelics", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class DuelLockRenderer {

    /**
     * The texture is drawn from its full 32x32 area into each slot.
     */
    private static final ResourceLocation LOCK_TEXTURE =
        new ResourceLocation("marrelics", "textures/gui/lock_chains_transparent_32x32.png");

    /**
     * Translation key that notifyLocked sends.
     */
    private static final String MSG = "message.marrelics.war_helmet.duel_lock";

    /**
     * Highest priority lets the cancel happen before lower-priority listeners run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMouseClicked(ScreenEvent.MouseButtonPressed.Pre event) {
        if (!DuelLockClientState.isLocalPlayerDuelLocked()) return;
        if (!(event.getScreen() instanceof AbstractContainerScreen<?>)) return;
        // Every press in a container screen is cancelled, whichever slot the cursor is over.
        event.setCanceled(true);
        notifyLocked();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMouseDragged(ScreenEvent.MouseDragged.Pre event) {
        if (!DuelLockClientState.isLocalPlayerDuelLocked()) return;
        if (!(event.getScreen() instanceof AbstractContainerScreen<?>)) return;
        // Drags are cancelled whether or not an item is carried.
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onKeyPressed(ScreenEvent.KeyPressed.Pre event) {
        if (!DuelLockClientState.isLocalPlayerDuelLocked()) return;
        if (!(event.getScreen() instanceof AbstractContainerScreen<?>)) return;

        Minecraft mc = Minecraft.m_91087_();
        // The binding's current key is read each time, so a rebound inventory key is still caught
        // and other keys pass through.
        if (event.getKeyCode() == mc.f_91066_.f_92094_.getKey().m_84873_()) {
            event.setCanceled(true);
            notifyLocked();
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onKeyInput(InputEvent.Key event) {
        if (!DuelLockClientState.isLocalPlayerDuelLocked()) return;
        Minecraft mc = Minecraft.m_91087_();
        // Only press and repeat are handled; releases are left alone.
        if (event.getKey() == mc.f_91066_.f_92094_.getKey().m_84873_() &&
            (event.getAction() == GLFW.GLFW_PRESS || event.getAction() == GLFW.GLFW_REPEAT)) {
            // The key event cannot be cancelled, so the binding's pressed state and pending clicks
            // are cleared to stop the inventory opening.
            mc.f_91066_.f_92094_.m_7249_(false);
            // Loops until m_90859_ returns false; with nothing queued it exits at once.
            while (mc.f_91066_.f_92094_.m_90859_()) {
                // Drain queued clicks so the press is not acted on
            }
        }
    }

    @SubscribeEvent
    public static void onRenderScreen(ScreenEvent.Render.Post event) {
        if (!DuelLockClientState.isLocalPlayerDuelLocked()) return;
        Screen screen = event.getScreen();
        // Screens that are not containers get no overlay.
        if (!(screen instanceof AbstractContainerScreen<?> containerScreen)) return;

        GuiGraphics gui = event.getGuiGraphics();
        AbstractContainerMenu menu = containerScreen.m_6262_();

        for (Slot slot : menu.f_38839_) {
            // There is no curio exemption here: every slot that passes m_6659_ and has a non-empty
            // stack gets a lock, for example guiLeft 100 with slot x 8 puts it at x 108.
            if (slot.m_6659_() && !slot.m_7993_().m_41619_()) {
                int x = containerScreen.getGuiLeft() + slot.f_40220_;
                int y = containerScreen.getGuiTop() + slot.f_40221_;
                drawChainLock(gui, x, y);
            }
        }
    }

    @SubscribeEvent
    public static void onRenderHotbar(RenderGuiOverlayEvent.Post event) {
        if (!DuelLockClientState.isLocalPlayerDuelLocked()) return;
        // Drawing only after the hotbar overlay puts the chains on top of it; any other overlay
        // returns early.
        if (!event.getOverlay().id().equals(ResourceLocation.m_135820_("minecraft:hotbar"))) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        GuiGraphics gui = event.getGuiGraphics();
        Inventory inventory = mc.f_91074_.m_150109_();

        int screenWidth = mc.m_91268_().m_85445_();
        int screenHeight = mc.m_91268_().m_85446_();

        // For example, a 320 by 240 window gives hotbarLeft 72 and hotbarTop 221, which puts slot
        // 3 at x 72 + 3*20 = 132.
        int hotbarLeft = (screenWidth / 2) - 88;
        int hotbarTop = screenHeight - 19;

        for (int i = 0; i < 9; i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (!stack.m_41619_()) {
                drawChainLock(gui, hotbarLeft + i * 20, hotbarTop);
            }
        }

        ItemStack offhand = inventory.m_8020_(40);
        if (!offhand.m_41619_()) {
            // Offhand sits on the side opposite the main arm
            boolean offhandOnLeft = mc.f_91074_.m_5737_().m_20828_() == HumanoidArm.LEFT;
            // With width 320, the left position is 160 - 117 = 43 and the right position is 160 +
            // 101 = 261.
            int offhandX = offhandOnLeft ? (screenWidth / 2) - 91 - 26 : (screenWidth / 2) + 91 + 10;
            drawChainLock(gui, offhandX, hotbarTop);
        }
    }

    /**
     * Fills the 16x16 slot square with translucent amber (alpha C0), then draws the chain texture
     * over it with depth testing off at z 350; the pose is halved on x and y, so the 32x32 blit
     * covers the same 16x16 square.
     */
    private static void drawChainLock(GuiGraphics gui, int x, int y) {
        // Dark amber tint under the chains
        gui.m_280509_(x, y, x + 16, y + 16, 0xC0402008);

        RenderSystem.disableDepthTest();
        PoseStack pose = gui.m_280168_();
        pose.m_85836_();
        pose.m_252880_(x, y, 350.0F);
        pose.m_85841_(0.5f, 0.5f, 1f);

        RenderSystem.setShader(GameRenderer::m_172817_);
        // The shader color is global state, so it is set back to white below; without that reset,
        // later GUI drawing would keep the amber tint.
        RenderSystem.setShaderColor(1f, 0.65f, 0.15f, 0.95f);

        gui.m_280163_(LOCK_TEXTURE, 0, 0, 0.0F, 0.0F, 32, 32, 32, 32);

        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        // Restores the pose and the depth test changed above, so drawing after this call is
        // unaffected.
        pose.m_85849_();
        RenderSystem.enableDepthTest();
    }

    private static void notifyLocked() {
        Minecraft mc = Minecraft.m_91087_();
        // With no local player, no message is sent.
        if (mc.f_91074_ == null) return;
        // A message goes out only when the player's f_19797_ counter is a multiple of 20; clicks
        // or keys on any other value stay silent.
        if (mc.f_91074_.f_19797_ % 20 != 0) return;
        mc.f_91074_.m_5661_(Component.m_237115_(MSG), true);
    }
}
