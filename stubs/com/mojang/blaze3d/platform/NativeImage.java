// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

/** An RGBA image held in memory; pixels are ints in ABGR order (alpha high, red low). */
public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** read: decodes a PNG. */
    public static NativeImage m_85058_(InputStream stream) throws IOException {
        BufferedImage decoded = ImageIO.read(stream);
        if (decoded == null) {
            throw new IOException("Not an image");
        }
        NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                int argb = decoded.getRGB(x, y);
                image.pixels[y * image.width + x] = argb & 0xFF00FF00 | (argb & 0xFF) << 16 | argb >> 16 & 0xFF;
            }
        }
        return image;
    }

    /** getWidth. */
    public int m_84982_() {
        return width;
    }

    /** getHeight. */
    public int m_85084_() {
        return height;
    }

    /** getPixelRGBA (ABGR int). */
    public int m_84985_(int x, int y) {
        return pixels[y * width + x];
    }

    /** setPixelRGBA (ABGR int). */
    public void m_84988_(int x, int y, int abgr) {
        pixels[y * width + x] = abgr;
    }

    /** fillRect (ABGR int). */
    public void m_84997_(int x, int y, int width, int height, int abgr) {
        for (int j = y; j < y + height; j++) {
            for (int i = x; i < x + width; i++) {
                m_84988_(i, j, abgr);
            }
        }
    }

    /** copyFrom: copies the other image's pixels (same size). */
    public void m_85054_(NativeImage other) {
        System.arraycopy(other.pixels, 0, pixels, 0, Math.min(pixels.length, other.pixels.length));
    }

    /** makePixelArray: the pixels as ints. */
    public int[] m_266370_() {
        return pixels.clone();
    }

    /** downloadTexture: copies level 0 of the bound texture's image (GlStateManager); opaque sets every alpha to 255. */
    public void m_85045_(int level, boolean opaque) {
        NativeImage bound = GlStateManager.boundImage();
        if (bound == null || level != 0) return;
        m_85054_(bound);
        if (opaque) {
            for (int i = 0; i < pixels.length; i++) pixels[i] |= 0xFF000000;
        }
    }

    /** upload (a region): nothing is uploaded here. */
    public void m_85013_(int level, int xOffset, int yOffset, int unpackSkipPixels, int unpackSkipRows,
                         int width, int height, boolean blur, boolean clamp, boolean mipmap, boolean autoClose) {
    }

    @Override
    public void close() {
    }
}
