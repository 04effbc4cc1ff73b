/*
 * Draws the player's ichor reserve as a row of up to ten hearts just above the health rows while
 * the vessel is equipped. The overlay is registered above vanilla health on the client mod bus.
 * Each frame, render checks visibility, places the row with rowTop, reserves left-side height and
 * converts ichor points to hearts. draw then fills sockets and picks plain or lit sprites through
 * flashing, and when capacity spans more than one row it labels which row is shown.
 */
package com.taldania.marrelics.client.render;

import com.taldania.marrelics.client.IchorClientState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The ichor reserve, drawn as a row of hearts above the health bar.
 * <p>
 * {@code marrelics:textures/gui/ichor_hearts.png} holds a socket and its fill states in one row.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "marrelics", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class IchorHeartsOverlay {

    private static final ResourceLocation HEARTS =
            new ResourceLocation("marrelics", "textures/gui/ichor_hearts.png");

    /**
     * Each sprite is 9 by 9 pixels; the sheet holds five sprites side by side, indexed by the
     * constants below.
     */
    private static final int SPRITE = 9;
    private static final int SHEET_W = SPRITE * 5;
    private static final int SHEET_H = SPRITE;

    private static final int SOCKET = 0;
    private static final int HALF = 1;
    private static final int FULL = 2;
    private static final int HALF_LIT = 3;
    private static final int FULL_LIT = 4;

    /** Hearts per row. */
    private static final int PER_ROW = 10;

    /** Ichor points per heart. */
    private static final float PER_HEART = 2.0f;

    /** Horizontal pitch between hearts. */
    private static final int STEP = 8;
    private IchorHeartsOverlay() {}

    @SubscribeEvent
    public static void onRegisterOverlays(RegisterGuiOverlaysEvent event) {
        event.registerAbove(VanillaGuiOverlay.PLAYER_HEALTH.id(), "ichor_hearts", (gui, graphics, partialTick, screenWidth, screenHeight) ->
                render(gui, graphics, partialTick, screenHeight));
    }

    private static void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int screenHeight) {
        // Only shown while the vessel is equipped.
        if (!IchorClientState.isEquipped()) return;

        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (player == null || minecraft.f_91066_.f_92062_ || player.m_5833_()) return;

        gui.setupOverlayRenderState(true, false);

        int left = graphics.m_280182_() / 2 - 91;
        int top = rowTop(minecraft, player, screenHeight);
        // Tells later left-side overlays how much height is now taken, so they stack above this
        // row.
        gui.leftHeight = screenHeight - top + 10;

        long gameTime = player.m_9236_().m_46467_();
        float capacity = IchorClientState.capacity();
        // Example: capacity 30 and value 23 give 11.5 hearts filled out of 15 available.
        float valueHearts = Mth.m_14036_(IchorClientState.value(gameTime, partialTick), 0.0f, capacity) / PER_HEART;
        float capacityHearts = capacity / PER_HEART;

        draw(graphics, minecraft, left, top, gameTime, partialTick, valueHearts, capacityHearts);
    }

    /**
     * The top of our row: just above the health rows, derived the same way vanilla lays them out.
     */
    private static int rowTop(Minecraft minecraft, LocalPlayer player, int screenHeight) {
        int top = screenHeight - 39;

        if (minecraft.f_91072_ != null && minecraft.f_91072_.m_105205_()) {
            // Counts health rows, rounding up; for example, a sum of 40 gives 2.
            int maxHearts = Mth.m_14167_((player.m_21233_() + player.m_6103_()) / 2.0f / 10.0f);
            int rows = Math.max(1, maxHearts);
            // Rows squeeze closer as they multiply: 10 pixels apart at two rows, 7 at five, never
            // less than 3.
            int rowHeight = Math.max(PER_ROW - (rows - 2), 3);
            // With two rows the top moves up by 1 * 10 + 10 = 20; with one row it moves up by only
            // 10.
            top -= (rows - 1) * rowHeight + 10;
        }

        return top;
    }

    private static void draw(GuiGraphics graphics, Minecraft minecraft, int left, int top, long gameTime, float partialTick,
                             float valueHearts, float capacityHearts) {
        // Full rows below the one being drawn.
        int rows = Math.max(0, (int) ((valueHearts - 0.0001f) / PER_ROW));
        // The epsilon keeps an exact multiple of ten in the lower row: 10 hearts give rows 0 and
        // fill 10, not an empty second row. For 11.5 hearts, rows is 1 and fill is 1.5.
        float fill = valueHearts - rows * PER_ROW;

        // Sockets in this row are what capacity leaves after the full rows, clamped to 1..10; 15
        // capacity hearts with one full row give 5.
        int hearts = Mth.m_14167_(capacityHearts - rows * PER_ROW);
        hearts = Math.max(1, Math.min(PER_ROW, hearts));

        boolean lit = flashing(gameTime, partialTick);

        for (int i = 0; i < hearts; i++) {
            blit(graphics, left + i * STEP, top, SOCKET);
        }
        for (int i = 0; i < hearts; i++) {
            float remaining = fill - i;
            // Under half a heart draws nothing, and every later heart has even less, so the loop
            // stops; a fill of 1.5 draws one full heart, then one half heart.
            if (remaining < 0.5f) break;

            boolean full = remaining >= 1.0f;
            int sprite = full ? (lit ? FULL_LIT : FULL) : (lit ? HALF_LIT : HALF);
            blit(graphics, left + i * STEP, top, sprite);
        }

        if (capacityHearts > PER_ROW) {
            // The 1-based index of the row shown, for example x2 when one row is full.
            String label = "x" + (rows + 1);
            int offset = left + hearts * STEP + 2;
            int color = lit ? 0xFFFFF3C8 : 0xFFE9B440;
            graphics.m_280056_(minecraft.f_91062_, label, offset, top + 1, color, true);
        }
    }

    /**
     * Blinks while a spark is showing; otherwise lit while absorbing.
     */
    private static boolean flashing(long gameTime, float partialTick) {
        if (IchorClientState.spark(gameTime, partialTick) > 0.0f) {
            // Alternates three ticks on and three ticks off.
            return gameTime % 6L < 3L;
        }
        return IchorClientState.isAbsorbing();
    }

    private static void blit(GuiGraphics graphics, int x, int y, int sprite) {
        // The sprite index times 9 gives the horizontal offset into the 45 by 9 sheet.
        graphics.m_280398_(HEARTS, x, y, 0, sprite * SPRITE, 0.0f, SPRITE, SPRITE, SHEET_W, SHEET_H);
    }
}
