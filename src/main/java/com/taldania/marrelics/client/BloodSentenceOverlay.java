package com.taldania.marrelics.client;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.taldania.marrelics.client.render.BloodScript;

import java.util.Collection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * HUD overlay for the target of a sentence: a red wash around the screen
 * edges that keeps breathing, the target's own name filling in pixel by pixel,
 * and a caption for the current stage.
 */
@Mod.EventBusSubscriber(modid = "marrelics", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BloodSentenceOverlay {

    private BloodSentenceOverlay() {}

    /** Width of each side's wash, as a share of its screen dimension. Outer edge opaque, inner reach clear. */
    private static final float BLEED_REACH = 0.36f;
    /** Color of the wash: a dark blood-red. */
    private static final float BLEED_RED = 0.52f;
    private static final float BLEED_GREEN = 0.0f;
    private static final float BLEED_BLUE = 0.03f;
    /** Most of the screen width the name may take, past which the glyph pixels shrink. */
    private static final float NAME_SHARE = 0.5f;
    /** Smallest writing pixel the name may shrink to. */
    private static final int MIN_PIXEL = 2;
    /** Biggest writing pixel, so a short name does not grow without bound. */
    private static final int MAX_PIXEL = 7;
    /** Where the name block sits, as a share of screen height. */
    private static final float NAME_HEIGHT = 0.40f;

    /** How many of the latest pixels are still drawn as fresh ink while writing. */
    private static final int WET_PIXELS = 9;

    @SubscribeEvent
    public static void onRenderOverlay(RenderGuiOverlayEvent.Post event) {
        // Drawn right after the vanilla vignette, so the wash sits in the same layer and the draw
        // runs once per frame.
        if (!event.getOverlay().id().equals(VanillaGuiOverlay.VIGNETTE.id())) return;
        Minecraft mc = Minecraft.m_91087_();
        // Skipped with no player or level, and while the HUD is hidden.
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_) return;

        long now = mc.f_91073_.m_46467_();
        // This read also prunes and expires books, so the state advances only while this overlay
        // runs.
        Collection<BloodSentenceClientState.Book> books =
                BloodSentenceClientState.activeBooks(now);
        for (BloodSentenceClientState.Book book : books) {
            // Only the sentence's target sees it on their HUD.
            if (book.targetId() != mc.f_91074_.m_19879_()) continue;
            draw(mc, event.getGuiGraphics(), book, now, event.getPartialTick(),
                    event.getWindow().m_85445_(),
                    event.getWindow().m_85446_());
            // Only the first book aimed at the player is drawn. Iteration order over the map
            // decides which one that is.
            return; // one target, one wash
        }
    }

    private static void draw(Minecraft mc, GuiGraphics gui,
                             BloodSentenceClientState.Book book, long now,
                             float partialTick, int width, int height) {
        float age = book.age(now, partialTick);
        float written = book.written(now, partialTick);
        boolean closing = book.closing();
        float closed = book.closingProgress(now, partialTick);

        // The signal itself pulses softly, rising from the writing stage onward.
        float beat = 0.5f + 0.5f * Mth.m_14031_(age * 0.45f);
        float strength;
        if (closing) {
            // A sealed book recedes from a stronger wash than a broken one.
            strength = book.sealed() ? 0.95f * (1f - closed) : 0.55f * (1f - closed);
        } else if (written <= 0f) {
            // Searching: the signal stays present and calm.
            strength = 0.14f + 0.10f * beat + 0.10f * Mth.m_14036_(age / 20f, 0f, 1f);
        } else {
            // Between 0.30 and 0.70 as writing completes, with the beat added.
            strength = 0.30f + 0.30f * written + 0.10f * beat;
        }

        bleed(gui, width, height, strength);

        // The name as plain text, without styling.
        String name = mc.f_91074_.m_7755_().getString();
        // A closing name fades out as it recedes, a sealed one only partly.
        float nameAlpha = closing ? (book.sealed() ? 1f - closed * 0.7f : 1f - closed) : 1f;
        int nameBottom = writeName(gui, name, written, nameAlpha, closing, width, height);

        caption(mc, gui, book, written, strength, width, nameBottom);
    }

    /**
     * Four edge trapezoids, each a strip from opaque at its border to clear at
     * its inner reach. Strength only moves the alphas: the wash fades to
     * nothing rather than recoloring. Where the strips overlap at the corners
     * the wash reads heavier.
     */
    private static void bleed(GuiGraphics gui, int width, int height, float strength) {
        // A near-zero strength draws nothing, which also skips the flush.
        if (strength <= 0.01f) return;
        VertexConsumer lines =
                gui.m_280091_().m_6299_(RenderType.m_285907_());
        Matrix4f pose = gui.m_280168_().m_85850_().m_252922_();
        float ix = width * BLEED_REACH;
        float iy = height * BLEED_REACH;
        // Strength tops out at 0.95 in the shown branches, but it is clamped anyway because it
        // feeds vertex alpha.
        float alpha = Math.min(1f, strength);

        // top, bottom, left, right: outer edge opaque, inner reach clear
        band(lines, pose,   0,      0,      width, 0,       // outer edge
                width, iy, 0,       iy,              // inner edge
                alpha);
        band(lines, pose,   0, height,      width, height,
                width, height - iy, 0, height - iy,
                alpha);
        band(lines, pose,   0,   0, 0,     height,
                ix,   height, ix,  0,
                alpha);
        band(lines, pose, width, 0, width, height,
                width - ix, height, width - ix, 0,
                alpha);

        // Flush the wash before the name and caption draw.
        gui.m_280262_();
    }

    /** One quad: the two outer corners opaque, the two inner corners clear. */
    private static void band(VertexConsumer lines, Matrix4f pose,
                                    float x0, float y0, float x1, float y1,
                                    float inX, float inY, float midX, float midY,
                                    float alpha) {
        lines.m_252986_(pose, x0, y0, 0f).m_85950_(BLEED_RED, BLEED_GREEN, BLEED_BLUE, alpha).m_5752_();
        lines.m_252986_(pose, x1, y1, 0f).m_85950_(BLEED_RED, BLEED_GREEN, BLEED_BLUE, alpha).m_5752_();
        lines.m_252986_(pose, inX, inY, 0f).m_85950_(BLEED_RED, BLEED_GREEN, BLEED_BLUE, 0f).m_5752_();
        lines.m_252986_(pose, midX, midY, 0f).m_85950_(BLEED_RED, BLEED_GREEN, BLEED_BLUE, 0f).m_5752_();
    }

    /** @return where the block's bottom lands, so the caption can follow it. */
    private static int writeName(GuiGraphics gui, String name, float written,
                                 float alpha, boolean closing, int width, int height) {
        // Biggest pixel the width allows, kept between MIN_PIXEL and MAX_PIXEL.
        int glyphs = Math.max(1, BloodScript.width(name));
        int pixel = Mth.m_14045_(
                (int) ((width * NAME_SHARE) / glyphs), MIN_PIXEL, MAX_PIXEL);
        int span = glyphs * pixel;
        // Glyphs are 7 pixels tall. The 6-column pitch in the x math leaves a gap between letters.
        int block = 7 * pixel;
        int left = (width - span) / 2;
        int top = (int) (height * NAME_HEIGHT) - block / 2;

        int pixels = BloodScript.pixelCount(name);
        // Rounded up, so any writing above 0 shows at least one pixel.
        int drawn = Mth.m_14045_(Mth.m_14167_(pixels * written), 0, pixels);
        // Nothing written yet, or the name has faded out. The bottom is still returned so the
        // caption keeps its place.
        if (drawn <= 0 || alpha <= 0.02f) return top + block;
        boolean writing = written < 1f && !closing;

        // Two passes per pixel: a dark stain around it, then the core.
        int glowAlpha = (int) (alpha * 230);
        int inkAlpha = (int) (alpha * 255);
        BloodScript.visit(name, drawn, (letter, row, col, order) -> {
            // Fresh ink: from the cursor backward the pixels run bright red,
            // fading to the script color over the trail.
            int fromCursor = drawn - 1 - order;
            // For example, the newest pixel has wet 1, and the pixel five back has 1 - 5/9 ≈ 0.44.
            // Trailing ink only fades while actively writing.
            float wet = writing && fromCursor < WET_PIXELS
                    ? 1f - fromCursor / (float) WET_PIXELS : 0f;
            int x = left + (letter * 6 + col) * pixel;
            int y = top + row * pixel;
            gui.m_280509_(x - 1, y - 1, x + pixel + 1, y + pixel + 1,
                    argb(glowAlpha, 0x4A, 0x05, 0x08));
            gui.m_280509_(x, y, x + pixel, y + pixel,
                    argb(inkAlpha,
                            lerp(0xA6, 0xFF, wet), lerp(0x12, 0x72, wet),
                            lerp(0x16, 0x62, wet)));
        });

        if (writing) {
            // The pen: a glow around the pixel it is at.
            int[] tip = BloodScript.pixelAt(name, drawn);
            if (tip != null) {
                int x = left + (tip[0] * 6 + tip[2]) * pixel;
                int y = top + tip[1] * pixel;
                gui.m_280509_(x - 2, y - 2, x + pixel + 2, y + pixel + 2,
                        argb((int) (alpha * 90), 0xFF, 0x80, 0x70));
            }
        }
        return top + block;
    }

    private static int lerp(int from, int to, float t) {
        return Math.round(from + (to - from) * Mth.m_14036_(t, 0f, 1f));
    }

    private static int argb(int alpha, int red, int green, int blue) {
        // Only alpha is clamped. The color channels must already be within 0..255, which the lerp
        // of byte constants guarantees.
        return (Mth.m_14045_(alpha, 0, 255) << 24) | (red << 16) | (green << 8) | blue;
    }

    /** State line under the name: the search, the writing, then how the book closed. */
    private static void caption(Minecraft mc, GuiGraphics gui,
                                BloodSentenceClientState.Book book,
                                float written, float strength, int width, int top) {
        String key;
        if (book.closing()) {
            key = book.sealed() ? "hud.marrelics.bloodgrimoire.sealed"
                    : "hud.marrelics.bloodgrimoire.broken";
        } else if (written <= 0f) {
            key = "hud.marrelics.bloodgrimoire.search";
        } else {
            key = "hud.marrelics.bloodgrimoire.writing";
        }
        // Fades in with the signal and stands down with it: no lingering red text.
        int alpha = (int) (Mth.m_14036_(strength * 1.6f, 0f, 1f) * 255);
        if (alpha < 16) return;
        Component text = Component.m_237115_(key);
        gui.m_280653_(mc.f_91062_, text, width / 2, top + 10,
                argb(alpha, 0xD8, 0x28, 0x28));
    }
}
