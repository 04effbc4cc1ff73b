// Stand-in for Forge 1.20.1 (not served here): only the members this mod calls.
package net.minecraftforge.client.gui.overlay;

import com.mojang.blaze3d.platform.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;

/** The HUD overlays in order: the vanilla ones and those the mod registered between them. */
public final class GuiOverlayManager {
    private static List<NamedGuiOverlay> overlays = vanilla();

    private GuiOverlayManager() {
    }

    private static List<NamedGuiOverlay> vanilla() {
        List<NamedGuiOverlay> list = new ArrayList<>();
        for (VanillaGuiOverlay overlay : VanillaGuiOverlay.values()) {
            list.add(new NamedGuiOverlay(overlay.id(), (gui, graphics, partialTick, width, height) -> { }));
        }
        return list;
    }

    /** host: the overlays in drawing order. */
    public static List<NamedGuiOverlay> getOverlays() {
        return Collections.unmodifiableList(overlays);
    }

    /** host: replaces the order (the client registration hook sets it after RegisterGuiOverlaysEvent). */
    public static void setOverlays(List<NamedGuiOverlay> ordered) {
        overlays = new ArrayList<>(ordered);
    }

    /** host: draws every overlay, each followed by RenderGuiOverlayEvent.Post. */
    public static void render(Minecraft minecraft, GuiGraphics graphics, float partialTick) {
        Window window = minecraft.m_91268_();
        ForgeGui gui = new ForgeGui(minecraft);
        for (NamedGuiOverlay overlay : overlays) {
            overlay.overlay().render(gui, graphics, partialTick, window.m_85445_(), window.m_85446_());
            MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(window, graphics, partialTick, overlay));
        }
    }
}
