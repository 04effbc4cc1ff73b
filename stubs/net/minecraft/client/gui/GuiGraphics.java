// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import org.joml.Vector4f;

/** Draws the GUI: here every draw call is recorded (kind, position, size, colour, texture, text). */
public class GuiGraphics {
    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();
    private final List<Draw> draws = new ArrayList<>();

    /** host: made for a frame (or by a test) over the client's buffers. */
    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    /** host: what was drawn, in order. */
    public List<Draw> draws() {
        return Collections.unmodifiableList(draws);
    }

    /**
     * host: one recorded draw: kind (fill, blit, text), where (x, y after the pose's translation),
     * size, colour (ARGB; the shader colour for blits), texture and text.
     */
    public record Draw(String kind, int x, int y, int width, int height, int color, ResourceLocation texture, String text) {
    }

    private void record(String kind, int x, int y, int width, int height, int color, ResourceLocation texture, String text) {
        Vector4f at = pose.m_85850_().m_252922_().transform(new Vector4f(x, y, 0, 1));
        draws.add(new Draw(kind, Math.round(at.x()), Math.round(at.y()), width, height, color, texture, text));
    }

    private int shaderColor() {
        float[] color = RenderSystem.shaderColor();
        return (int) (color[3] * 255) << 24 | (int) (color[0] * 255) << 16 | (int) (color[1] * 255) << 8 | (int) (color[2] * 255);
    }

    /** guiWidth. */
    public int m_280182_() {
        return minecraft.m_91268_().m_85445_();
    }

    /** pose. */
    public PoseStack m_280168_() {
        return pose;
    }

    /** bufferSource. */
    public MultiBufferSource.BufferSource m_280091_() {
        return bufferSource;
    }

    /** flush: nothing is pending here. */
    public void m_280262_() {
    }

    /** setColor: the tint for following blits. */
    public void m_280246_(float r, float g, float b, float a) {
        RenderSystem.setShaderColor(r, g, b, a);
    }

    /** fill. */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        m_280046_(x1, y1, x2, y2, 0, color);
    }

    /** fill at a depth. */
    public void m_280046_(int x1, int y1, int x2, int y2, int z, int color) {
        record("fill", Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1), color, null, null);
    }

    /** blit a region of a texture of the given size. */
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                          int textureWidth, int textureHeight) {
        // The u, v and texture size are ignored; real blits sample that region.
        record("blit", x, y, width, height, shaderColor(), texture, null);
    }

    /** blit at a depth. */
    public void m_280398_(ResourceLocation texture, int x, int y, int z, float u, float v, int width, int height,
                          int textureWidth, int textureHeight) {
        record("blit", x, y, width, height, shaderColor(), texture, null);
    }

    /** drawString; returns the x after the text. */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        // Real GuiGraphics measures with the font's per-glyph widths and draws a shadow when
        // asked; here every character counts 6 pixels and the shadow flag is ignored.
        int width = text.length() * 6;
        record("text", x, y, width, 9, color, null, text);
        return x + width;
    }

    /** drawCenteredString. */
    public void m_280653_(Font font, Component text, int x, int y, int color) {
        String s = text.getString();
        int width = s.length() * 6;
        record("text", x - width / 2, y, width, 9, color, null, s);
    }
}
