/*
 * Turns an ARGB pixel array, whose low byte is read as red, into frost overlays. The texture is
 * downsampled by a power-of-two step, and each baked texel joins the nearest jittered seed of a
 * square cell grid; that facet decides its shade, rime, seams and thaw moment. paint makes one
 * pass that fills the four coats, the flash, per-texel moment codes and a list of sparkle
 * candidates, then hands these to skins, anchors and glints. Anchors recompute the seeds with the
 * same salt offsets (+3, +5, +11, +13, +17), so they fall on facets paint treated as rimed. Every
 * random choice comes from the integer hash, so equal inputs give equal output.
 */
package com.taldania.marrelics.client.render.frost;

import java.util.Arrays;

/** Bakes the CPU-side looks of the frost from the item texture: four accreting coats, the spawn
 * flash, anchors on rimed facets, the glints, and full-resolution skins (frozen, coverage-blended
 * and dissolve). Facets stay square in pixels whatever the texture's aspect ratio. Everything here
 * is deterministic pure maths. */
final class FrostPattern {
    /**
     * Number of coat layers; the last one is never veiled by the thaw moment.
     */
    static final int COATS = 4;
    /**
     * Floats per record in both the anchor and the glint arrays.
     */
    static final int ANCHOR_STRIDE = 4;

    /**
     * Longest baked side; larger textures are sampled in step-by-step blocks.
     */
    private static final int MAX_SIDE = 1024;
    /**
     * With MIN_CELL and MAX_CELL: about eleven facets across the longer baked side, with the facet
     * size kept between 4.5 and 56 baked texels.
     */
    private static final float CELLS_ACROSS = 11.0F;
    private static final float MIN_CELL = 4.5F;
    private static final float MAX_CELL = 56.0F;
    /**
     * Fraction of facets that are rimed, tested against a hash in [0, 1).
     */
    private static final float RIME_SHARE = 0.34F;
    /**
     * Texels offset from their seed toward (-0.6, -0.8), which is up and left since y grows
     * downward, are shaded lighter.
     */
    private static final float LIGHT_X = -0.6F;
    private static final float LIGHT_Y = -0.8F;
    private static final int MAX_ANCHORS = 96;
    /**
     * Source sides above this get no full-resolution skins.
     */
    private static final int MAX_FROZEN_SIDE = 2048;
    private static final int MAX_GLINTS = 72;

    /**
     * coats and flash hold w*h packed colours; anchors and glints are strided by ANCHOR_STRIDE and
     * trimmed to their count; glintU/glintV are half a glint's size in uv; the last three are
     * full-resolution or null.
     */
    record Result(
            int width, int height, int[][] coats, int[] flash, float[] anchors, float[] glints,
            float glintU, float glintV, int[] frozen, int[] frozenBlended, int[] dissolve) {}

    private FrostPattern() {}

    /**
     * pixels must hold width*height entries indexed y*width+x; each salt offset below selects an
     * independent hash stream.
     */
    static Result paint(int width, int height, int[] pixels, int salt) {
        int step = 1;
        while (Math.max(width, height) / step > MAX_SIDE) step *= 2;
        int w = Math.max(1, width / step);
        // A 3-pixel-wide, 4000-high texture gives step 4 and width 3/4 = 0, forced to 1; this is
        // why the sample coordinates below are clamped.
        int h = Math.max(1, height / step);
        // A 16x16 texture gives 16/11 = 1.45, raised to 4.5; the seam is then max(0.62, 0.38) =
        // 0.62 texels.
        float cell = clamp(Math.max(w, h) / CELLS_ACROSS, MIN_CELL, MAX_CELL);
        float seam = Math.max(0.62F, cell * 0.085F);
        int[][] coats = new int[COATS][w * h];
        int[] flash = new int[w * h];
        // Stays 0 for baked texels with no visible samples, because those are skipped before a
        // moment is computed.
        byte[] moments = new byte[w * h];
        int[] covered = new int[1024];
        int count = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float alpha = 0.0F;
                float br = 0.0F;
                float bg = 0.0F;
                float bb = 0.0F;
                int solid = 0;
                for (int sy = 0; sy < step; sy++) {
                    for (int sx = 0; sx < step; sx++) {
                        int px = Math.min(width - 1, x * step + sx);
                        int py = Math.min(height - 1, y * step + sy);
                        int argb = pixels[py * width + px];
                        float a = (argb >>> 24) / 255.0F;
                        // Near-transparent samples are left out of both alpha and the colour
                        // average, so the average is of visible pixels only.
                        if (a < 0.1F) continue;
                        alpha = Math.max(alpha, a);
                        br += (argb & 0xFF) / 255.0F;
                        bg += (argb >> 8 & 0xFF) / 255.0F;
                        bb += (argb >> 16 & 0xFF) / 255.0F;
                        solid++;
                    }
                }
                if (solid == 0) continue;
                br /= solid;
                bg /= solid;
                bb /= solid;
                // Rec. 601 luma weights.
                float luma = 0.299F * br + 0.587F * bg + 0.114F * bb;

                int index = y * w + x;
                // Position in cell units; the hash jitter keeps each cell's seed within the middle
                // 70% of that cell.
                float px = (x + 0.5F) / cell;
                float py = (y + 0.5F) / cell;
                int cx = floor(px);
                int cy = floor(py);
                float best = Float.MAX_VALUE;
                float second = Float.MAX_VALUE;
                float bdx = 0.0F;
                float bdy = 0.0F;
                int bestX = 0;
                int bestY = 0;
                // The two nearest jittered seeds: the winner's area decides the facet shade,
                // the margin to the runner-up decides where the fracture lines run.
                for (int oy = -1; oy <= 1; oy++) {
                    for (int ox = -1; ox <= 1; ox++) {
                        int fx = cx + ox;
                        int fy = cy + oy;
                        float dx = fx + 0.15F + 0.7F * hash(fx, fy, salt + 3) - px;
                        float dy = fy + 0.15F + 0.7F * hash(fx, fy, salt + 5) - py;
                        float d = dx * dx + dy * dy;
                        if (d < best) {
                            second = best;
                            best = d;
                            bdx = -dx;
                            bdy = -dy;
                            bestX = fx;
                            bestY = fy;
                        } else if (d < second) {
                            second = d;
                        }
                    }
                }
                float dWin = (float) Math.sqrt(best);
                // Half the gap between the runner-up and winner distances, in baked texels; it is
                // 0 on the boundary between two facets and grows toward the winner's seed.
                float edge = (((float) Math.sqrt(second) - dWin) * cell) * 0.5F;
                // Per-texel grain roughens the rime crust.
                float micro = hash(x, y, salt + 1);
                boolean rimed = hash(bestX, bestY, salt + 11) < RIME_SHARE;
                float shade = 0.5F + 0.5F * (hash(bestX, bestY, salt + 7) - 0.5F)
                        + 0.42F * (bdx * LIGHT_X + bdy * LIGHT_Y) / Math.max(0.35F, dWin);
                shade = clamp(shade, 0.0F, 1.0F);
                float cracks = noise(x / (cell * 0.55F), y / (cell * 0.55F), salt + 19);

                // --- face coat ---
                float seamMask = clamp(1.0F - (edge - seam * 0.5F) / (seam * 0.5F), 0.0F, 1.0F)
                        * clamp((cracks - 0.36F) / 0.12F, 0.0F, 1.0F);
                float t = 0.5F + 0.5F * luma;
                float r = lerp(shade, 0.16F, 0.56F) * t;
                float gr = lerp(shade, 0.47F, 0.84F) * t;
                float b = lerp(shade, 0.88F, 1.0F) * (0.7F + 0.3F * luma);
                float coatAlpha = lerp(shade, 0.62F, 0.76F);
                if (rimed) {
                    // Rime is strongest at the facet boundary and gone 0.34 cell inward.
                    float rime = clamp(1.0F - edge / (cell * 0.34F), 0.0F, 1.0F);
                    rime *= 0.75F + 0.25F * micro;
                    float whiten = (0.9F + 0.1F * micro);
                    r = lerp(rime, r, whiten * 0.88F);
                    gr = lerp(rime, gr, whiten * 0.96F);
                    b = lerp(rime, b, 1.0F);
                    coatAlpha = lerp(rime, coatAlpha, 0.9F);
                }
                r = lerp(seamMask, r, 0.94F);
                gr = lerp(seamMask, gr, 0.98F);
                b = lerp(seamMask, b, 1.0F);
                coatAlpha = lerp(seamMask, coatAlpha, 0.94F);
                // Dark bodies thin the coat: luma 0.04 keeps 45% of its alpha, luma 0.24 or more
                // keeps all of it.
                coatAlpha *= 0.45F + 0.55F * clamp((luma - 0.04F) / 0.2F, 0.0F, 1.0F);
                // Thinner coats compensate more for the body colour showing through them.
                float under = (1.0F - coatAlpha) / Math.max(coatAlpha, 0.2F);
                r = clamp(r + under * (luma - br), 0.0F, 1.0F);
                gr = clamp(gr + under * (luma - bg), 0.0F, 1.0F);
                b = clamp(b + under * (luma - bb), 0.0F, 1.0F);
                coatAlpha *= alpha;

                // --- per-facet thaw sequence, shared by every coat ---
                float drift = drift(bestX, bestY, salt + 13);
                // Drift between 0.27 and 0.73 maps to 0..0.68, a per-facet hash adds up to 0.1,
                // and distance from the seed adds up to 0.22, which is reached at 0.75 cell.
                float moment = 0.68F * clamp((drift - 0.27F) / 0.46F, 0.0F, 1.0F)
                        + 0.1F * hash(bestX, bestY, salt + 17);
                moment = clamp(moment + 0.22F * clamp(dWin * cell / (cell * 0.75F), 0.0F, 1.0F),
                        0.0F, 1.0F);
                moments[index] = (byte) dissolveCode(moment);

                for (int layer = 0; layer < COATS; layer++) {
                    float release = (layer + 1) / (float) COATS;
                    // A layer appears only while its release (k+1)/4 exceeds the moment: with
                    // moment 0.2, layer 0 gets veil 0.05/0.07 = 0.71, and at 0.25 or more it stays
                    // empty for this texel.
                    float veil = layer == COATS - 1
                            ? 1.0F : clamp((release - moment) / 0.07F, 0.0F, 1.0F);
                    if (veil <= 0.0F) continue;
                    coats[layer][index] = abgr(r, gr, b, coatAlpha * veil);
                }

                // Sparkle candidates are mostly opaque texels on a seam, or on the inner band of a
                // rimed facet.
                if (alpha > 0.5F && (seamMask > 0.5F || rimed && edge < cell * 0.22F)) {
                    if (count == covered.length) covered = Arrays.copyOf(covered, count * 2);
                    covered[count++] = index;
                }

                // --- spawn flash: the body's brightness in pale ice blue ---
                float fr = 0.5F + 0.5F * luma;
                flash[index] = abgr(0.52F * fr, 0.78F * fr, fr, alpha);
            }
        }
        // At cell 4.5 this is round(0.45) = 0, raised to 1, giving glintU = 0.5 / w.
        int glintTexels = Math.max(1, Math.round(cell * 0.1F));
        // Skins use only the last coat, which holds every coated texel.
        int[][] skins = skins(width, height, pixels, step, w, coats[COATS - 1], moments);
        return new Result(w, h, coats, flash, anchors(w, h, step, width, height, pixels, cell, salt),
                glints(w, h, covered, count, salt), glintTexels * 0.5F / w, glintTexels * 0.5F / h,
                skins[0], skins[1], skins[2]);
    }

    /** Full-resolution skins: the source with the final coat mixed in, a coverage-blended copy
     * that exists only once a soft source texel lies under the coat, and a dissolve map carrying
     * each texel's moment code in the alpha byte. All three are null above the frozen-side cap. */
    private static int[][] skins(int width, int height, int[] pixels, int step,
            int bakedWidth, int[] finalCoat, byte[] moments) {
        // Returns three null entries.
        if (Math.max(width, height) > MAX_FROZEN_SIDE) return new int[3][];
        int[] frozen = new int[width * height];
        int[] dissolve = new int[width * height];
        int[] blended = null;
        int bakedHeight = finalCoat.length / bakedWidth;
        for (int y = 0; y < height; y++) {
            // Source rows beyond the last whole block map to the last baked row.
            int row = Math.min(bakedHeight - 1, y / step) * bakedWidth;
            for (int x = 0; x < width; x++) {
                int index = y * width + x;
                int src = pixels[index];
                int cellIndex = row + Math.min(bakedWidth - 1, x / step);
                int fc = finalCoat[cellIndex];
                int fa = fc >>> 24;
                int sa = src >>> 24;
                // 26 out of 255 is about 0.1, the same cut paint uses; dissolve stays 0 here.
                if (sa < 26) { // nearly transparent texels are kept as they are
                    frozen[index] = src;
                    if (blended != null) blended[index] = src;
                    continue;
                }
                int ia = 255 - fa;
                // Rounded mix by coat alpha: fa 128, source red 200 and coat red 100 give (25400 +
                // 12800 + 127) / 255 = 150.
                int r = ((src & 0xff) * ia + (fc & 0xff) * fa + 127) / 255;
                int g = ((src >> 8 & 0xff) * ia + (fc >> 8 & 0xff) * fa + 127) / 255;
                int b = ((src >> 16 & 0xff) * ia + (fc >> 16 & 0xff) * fa + 127) / 255;
                int rgb = b << 16 | g << 8 | r;
                frozen[index] = src & 0xff000000 | rgb;
                // Baked texels that never got a moment hold 0, which the floor turns into the
                // latest code, 27.
                int moment = Math.max(27, moments[cellIndex] & 0xff); // dissolveCode, floored
                dissolve[index] = moment << 24 | rgb;
                // The blended copy starts at the first soft, coated texel and copies frozen so
                // far; it stays null when it would equal frozen.
                if (sa < 255 && fa > 0 && blended == null) blended = Arrays.copyOf(frozen, frozen.length);
                if (blended == null) continue;
                if (sa == 255 || fa == 0) {
                    blended[index] = frozen[index];
                } else {
                    // Composite the coat over a soft source at effective coverage
                    // fa + sa*(1-a), so the feathered edge of the source survives.
                    int ca = fa * 255;
                    // With fa 128 and sa 100, coverage is 32640 + 12700 = 45340, so alpha is
                    // (45340 + 127) / 255 = 178, close to 128 + 100*(127/255).
                    int cb = sa * (255 - fa);
                    int coverage = ca + cb;
                    int half = coverage / 2;
                    r = ((fc & 0xff) * ca + (src & 0xff) * cb + half) / coverage;
                    g = ((fc >> 8 & 0xff) * ca + (src >> 8 & 0xff) * cb + half) / coverage;
                    b = ((fc >> 16 & 0xff) * ca + (src >> 16 & 0xff) * cb + half) / coverage;
                    blended[index] = Math.min(255, (coverage + 127) / 255) << 24 | b << 16 | g << 8 | r;
                }
            }
        }
        return new int[][] {frozen, blended, dissolve};
    }

    /** The dissolve byte for a thaw moment: byte = 50 * 2^(-0.889 * moment), kept within 27..50. */
    static int dissolveCode(float moment) {
        // Moment 0 gives 50; moment 1 gives 50 * 0.540 = 27.
        int code = (int) Math.round(50.0 * Math.pow(2.0, -0.889 * moment));
        return Math.max(27, Math.min(50, code));
    }

    /** Alpha scale for the dissolve: 0.5 at no coverage, doubling to 1 at full coverage. */
    static float dissolveAlpha(float remaining) {
        // remaining 0 gives round(127.5) = 128, about 0.502; 0.5 gives 180; 1 gives 255.
        int alpha = (int) Math.round(127.5 * Math.pow(2.0, Math.max(0.0F, Math.min(1.0F, remaining))));
        return Math.max(128, Math.min(255, alpha)) / 255.0F;
    }

    /** Picks up to MAX_GLINTS of the sparkling texels at random; each glint holds its uv, a phase
     * and a brightness. */
    private static float[] glints(int w, int h, int[] covered, int count, int salt) {
        float[] out = new float[MAX_GLINTS * ANCHOR_STRIDE];
        // With 200 candidates, density is 82.8/200 = 0.41, aiming slightly above the cap; once 72
        // are taken, later candidates in scan order are dropped.
        float density = Math.min(1.0F, MAX_GLINTS * 1.15F / Math.max(1, count));
        int taken = 0;
        for (int n = 0; n < count && taken < MAX_GLINTS; n++) {
            int x = covered[n] % w;
            int y = covered[n] / w;
            if (hash(x, y, salt + 31) >= density) continue;
            int at = taken++ * ANCHOR_STRIDE;
            out[at] = (x + 0.5F) / w;
            out[at + 1] = (y + 0.5F) / h;
            out[at + 2] = hash(x, y, salt + 37);
            // Brightness.
            out[at + 3] = 0.55F + 0.45F * hash(x, y, salt + 53);
        }
        return Arrays.copyOf(out, taken * ANCHOR_STRIDE);
    }

    /** Seed points of rimed facets whose centre and four neighbours at reach all lie on solid
     * pixels; each anchor holds its uv, its thaw moment and a random value. */
    private static float[] anchors(int w, int h, int step, int width, int height,
            int[] pixels, float cell, int salt) {
        float[] out = new float[MAX_ANCHORS * ANCHOR_STRIDE];
        int count = 0;
        // Rounds up so partly covered cells at the right and bottom are visited.
        int gw = (int) Math.ceil(w / cell);
        int gh = (int) Math.ceil(h / cell);
        // Probe distance: at cell 4.5 it is round(0.99) = 1 texel.
        int reach = Math.max(1, Math.round(cell * 0.22F));
        for (int gy = 0; gy < gh && count < MAX_ANCHORS; gy++) {
            for (int gx = 0; gx < gw && count < MAX_ANCHORS; gx++) {
                if (hash(gx, gy, salt + 11) >= RIME_SHARE) continue;
                float sx = (gx + 0.15F + 0.7F * hash(gx, gy, salt + 3)) * cell;
                float sy = (gy + 0.15F + 0.7F * hash(gx, gy, salt + 5)) * cell;
                int ix = floor(sx);
                int iy = floor(sy);
                // The bounds test keeps all four probes inside the baked grid before solid reads
                // them.
                if (ix < reach || iy < reach || ix >= w - reach || iy >= h - reach
                        || !solid(ix, iy, step, width, height, pixels)
                        || !solid(ix - reach, iy, step, width, height, pixels)
                        || !solid(ix + reach, iy, step, width, height, pixels)
                        || !solid(ix, iy - reach, step, width, height, pixels)
                        || !solid(ix, iy + reach, step, width, height, pixels)) continue;
                float drift = drift(gx, gy, salt + 13);
                // Same per-facet moment as paint but without its distance-from-seed term.
                float moment = 0.68F * clamp((drift - 0.27F) / 0.46F, 0.0F, 1.0F)
                        + 0.1F * hash(gx, gy, salt + 17);
                int at = count++ * ANCHOR_STRIDE;
                out[at] = (ix + 0.5F) / w;
                out[at + 1] = (iy + 0.5F) / h;
                out[at + 2] = moment;
                // Per-anchor random value on its own hash salt.
                out[at + 3] = hash(gx, gy, salt + 23);
            }
        }
        return Arrays.copyOf(out, count * ANCHOR_STRIDE);
    }

    private static boolean solid(int x, int y, int step, int width, int height, int[] pixels) {
        // Tests only the top-left source pixel of the block; solid means alpha of at least 128.
        int px = Math.min(width - 1, x * step);
        int py = Math.min(height - 1, y * step);
        return pixels[py * width + px] >>> 24 >= 128;
    }

    /** Two-octave value noise over the facet grid, normalised to 0..1. */
    private static float drift(int x, int y, int salt) {
        // The octave weights sum to 1.5, so dividing keeps the result in [0, 1).
        return (noise(x / 3.2F, y / 3.2F, salt) + 0.5F * noise(x / 1.6F, y / 1.6F, salt + 1)) / 1.5F;
    }

    private static float noise(float x, float y, int salt) {
        int x0 = floor(x);
        int y0 = floor(y);
        float fx = x - x0;
        float fy = y - y0;
        // Smoothstep easing so the interpolation has no creases at lattice points.
        fx = fx * fx * (3.0F - 2.0F * fx);
        fy = fy * fy * (3.0F - 2.0F * fy);
        float top = lerp(fx, hash(x0, y0, salt), hash(x0 + 1, y0, salt));
        float bottom = lerp(fx, hash(x0, y0 + 1, salt), hash(x0 + 1, y0 + 1, salt));
        return lerp(fy, top, bottom);
    }

    private static float hash(int x, int y, int salt) {
        int h = x * 0x27d4eb2d ^ y * 0x165667b1 ^ salt * 0x9e3779b9;
        h ^= h >>> 15;
        h *= 0x85ebca6b;
        h ^= h >>> 13;
        h *= 0xc2b2ae35;
        h ^= h >>> 16;
        // The top 24 bits divided by 2^24 give a value in [0, 1).
        return (h >>> 8) / 16777216.0F;
    }

    private static int abgr(float r, float g, float b, float a) {
        // Red goes in the low byte, the same order paint reads from the source pixels.
        return channel(a) << 24 | channel(b) << 16 | channel(g) << 8 | channel(r);
    }

    private static int channel(float value) {
        // Rounds to nearest and clamps, so out-of-range floats saturate at 0 or 255.
        return Math.max(0, Math.min(255, (int) (value * 255.0F + 0.5F)));
    }

    private static float clamp(float value, float lo, float hi) {
        return value < lo ? lo : Math.min(value, hi);
    }

    private static float lerp(float t, float a, float b) {
        return a + t * (b - a);
    }

    private static int floor(float value) {
        int i = (int) value;
        // Casting truncates toward zero, so negatives need the correction: -0.5 casts to 0, and
        // since -0.5 < 0 the result is -1.
        return value < i ? i - 1 : i;
    }
}
