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
 * Renders chain overlays on inventory slots when player is doomed by Demonic Crown.
 * Also blocks slot clicks, dragging a carried item and the inventory key.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "marrelics", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class DoomInventoryLockRenderer {

    /**
     * Drawn at half scale from a 32x32 source, so it covers exactly one 16x16 slot.
     */
    private static final ResourceLocation LOCK_TEXTURE =
        new ResourceLocation("marrelics", "textures/gui/lock_chains.png");

    /**
     * Block slot clicks when player is doomed.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMouseClicked(ScreenEvent.MouseButtonPressed.Pre event) {
        // Every handler here checks the doom flag first, so nothing is blocked or drawn for a
        // player who is not doomed.
        if (!DoomClientState.isLocalPlayerDoomed()) return;

        Screen screen = event.getScreen();
        if (!(screen instanceof AbstractContainerScreen<?> containerScreen)) return;

        // Only occupied, active slots are blocked. Clicks on empty slots or outside the slot grid
        // still reach the screen.
        AbstractContainerMenu menu = containerScreen.m_6262_();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        // Check every active, occupied slot of the menu
        for (Slot slot : menu.f_38839_) {
            if (slot.m_6659_() && !slot.m_7993_().m_41619_()) {
                // Curio slots are matched by class-name substring so this class needs no
                // compile-time dependency on that library. "CurioSlot" already matches
                // "CosmeticCurioSlot".
                String slotClassName = slot.getClass().getName();

                // Allow curio slots
                if (slotClassName.contains("CurioSlot") || slotClassName.contains("CosmeticCurioSlot")) {
                    continue;
                }

                // The hit box is 16x16 from the slot's top-left corner, with the upper and right
                // edges excluded, matching the slot's drawn area.
                if (isMouseOverSlot(containerScreen, slot, event.getMouseX(), event.getMouseY())) {
                    event.setCanceled(true);

                    // Only show the message on every 30th tick
                    if (mc.f_91074_.f_19797_ % 30 == 0) {
                        mc.f_91074_.m_5661_(
                            Component.m_237115_("message.marrelics.demonic_crown.items_locked"),
                            true
                        );
                    }
                    return;
                }
            }
        }
    }

    /**
     * Block item dragging when doomed.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMouseDragged(ScreenEvent.MouseDragged.Pre event) {
        if (!DoomClientState.isLocalPlayerDoomed()) return;

        Screen screen = event.getScreen();
        if (!(screen instanceof AbstractContainerScreen<?> containerScreen)) return;

        // Dragging is cancelled only while an item is carried, so plain mouse movement inside the
        // screen keeps working.
        if (hasItemOnCursor(containerScreen)) {
            event.setCanceled(true);
        }
    }

    /**
     * Block the inventory key inside container screens when doomed.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onKeyPressed(ScreenEvent.KeyPressed.Pre event) {
        if (!DoomClientState.isLocalPlayerDoomed()) return;

        Screen screen = event.getScreen();
        if (!(screen instanceof AbstractContainerScreen<?>)) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        int keyCode = event.getKeyCode();

        // Block inventory key while in inventory (prevent closing)
        if (keyCode == mc.f_91066_.f_92094_.getKey().m_84873_()) {
            event.setCanceled(true);
        }
    }

    /**
     * Block the inventory key during gameplay when doomed.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onKeyInput(InputEvent.Key event) {
        if (!DoomClientState.isLocalPlayerDoomed()) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        // Block inventory key from opening inventory
        int key = event.getKey();
        // The event cannot be cancelled. Instead the mapping's pressed state and pending clicks
        // are cleared straight after the press or repeat, before the game reads them.
        if (key == mc.f_91066_.f_92094_.getKey().m_84873_() &&
            (event.getAction() == GLFW.GLFW_PRESS || event.getAction() == GLFW.GLFW_REPEAT)) {
            // Reset the keyDown state to prevent inventory from opening
            mc.f_91066_.f_92094_.m_7249_(false);
            while (mc.f_91066_.f_92094_.m_90859_()) {
                // Drain queued clicks so the press is not acted on
            }
        }
    }

    /**
     * Render chain overlays on occupied non-curio slots.
     */
    @SubscribeEvent
    public static void onRenderScreen(ScreenEvent.Render.Post event) {
        if (!DoomClientState.isLocalPlayerDoomed()) return;

        Screen screen = event.getScreen();
        if (!(screen instanceof AbstractContainerScreen<?> containerScreen)) return;

        GuiGraphics gui = event.getGuiGraphics();
        AbstractContainerMenu menu = containerScreen.m_6262_();

        for (Slot slot : menu.f_38839_) {
            if (slot.m_6659_() && !slot.m_7993_().m_41619_()) {
                String slotClassName = slot.getClass().getName();
                // Must use the same curio test as the click handler so that slots drawn as locked
                // are the same ones that block clicks.
                if (slotClassName.contains("CurioSlot") || slotClassName.contains("CosmeticCurioSlot")) {
                    continue;
                }

                // Slot coordinates are relative to the container's top-left corner, so the GUI
                // offset is added to get screen position.
                int x = containerScreen.getGuiLeft() + slot.f_40220_;
                int y = containerScreen.getGuiTop() + slot.f_40221_;

                drawChainLock(gui, x, y);
            }
        }
    }

    /**
     * Render chain overlays on occupied hotbar and offhand slots.
     */
    @SubscribeEvent
    public static void onRenderHotbar(RenderGuiOverlayEvent.Post event) {
        if (!DoomClientState.isLocalPlayerDoomed()) return;
        // Runs after every overlay; only the hotbar pass is used so the chains are drawn once per
        // frame, over the hotbar.
        if (!event.getOverlay().id().equals(ResourceLocation.m_135820_("minecraft:hotbar"))) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        GuiGraphics gui = event.getGuiGraphics();
        Inventory inventory = mc.f_91074_.m_150109_();

        int screenWidth = mc.m_91268_().m_85445_();
        int screenHeight = mc.m_91268_().m_85446_();

        // Hotbar is centered at bottom
        int hotbarLeft = (screenWidth / 2) - 88; // Centered on 9 slots * 20px each
        // Cells are 20 pixels apart, so slot i starts at hotbarLeft + 20*i.
        int hotbarTop = screenHeight - 19;

        // Render chains on hotbar slots with items
        for (int i = 0; i < 9; i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (!stack.m_41619_()) {
                int slotX = hotbarLeft + i * 20;
                drawChainLock(gui, slotX, hotbarTop);
            }
        }

        // Render chain on offhand (beside the hotbar)
        ItemStack offhand = inventory.m_8020_(40);
        if (!offhand.m_41619_()) {
            // Offhand sits on the side opposite the main arm
            boolean offhandOnLeft = mc.f_91074_.m_5737_().m_20828_() == HumanoidArm.LEFT;
            // 26 pixels left of the hotbar edge when the offhand is on the left, or 10 pixels
            // right of it otherwise. For a width of 480 that is 123 or 341.
            int offhandX = offhandOnLeft ? (screenWidth / 2) - 91 - 26 : (screenWidth / 2) + 91 + 10;
            drawChainLock(gui, offhandX, hotbarTop);
        }
    }

    /**
     * Draw a chain lock overlay on a slot.
     */
    private static void drawChainLock(GuiGraphics gui, int x, int y) {
        // Dark red tint to indicate doom
        gui.m_280509_(x, y, x + 16, y + 16, 0xC0301818);

        // Render the chain texture
        RenderSystem.disableDepthTest();
        // z = 350 lifts the chains above item icons drawn in the slot. Depth test is off so they
        // are not clipped.
        PoseStack pose = gui.m_280168_();
        pose.m_85836_();
        pose.m_252880_(x, y, 350.0F);
        pose.m_85841_(0.5f, 0.5f, 1f);

        // Shader colour is global state, so it must be reset to white after the blit or later GUI
        // draws inherit the tint.
        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.setShaderColor(1f, 0.2f, 0.2f, 0.9f); // Red tint

        gui.m_280163_(LOCK_TEXTURE, 0, 0, 0.0F, 0.0F, 32, 32, 32, 32);

        RenderSystem.setShaderColor(1f, 1f, 1f, 1f); // Reset
        // Push and pop must stay paired, or the translate and scale leak into the rest of the
        // screen.
        pose.m_85849_();
        RenderSystem.enableDepthTest();
    }

    private static boolean isMouseOverSlot(AbstractContainerScreen<?> screen, Slot slot, double mouseX, double mouseY) {
        int x = screen.getGuiLeft() + slot.f_40220_;
        int y = screen.getGuiTop() + slot.f_40221_;
        return mouseX >= x && mouseX < x + 16 && mouseY >= y && mouseY < y + 16;
    }

    private static boolean hasItemOnCursor(AbstractContainerScreen<?> screen) {
        AbstractContainerMenu menu = screen.m_6262_();
        return !menu.m_142621_().m_41619_();
    }
}
