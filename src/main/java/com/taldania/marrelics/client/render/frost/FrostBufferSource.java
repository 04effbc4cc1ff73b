/*
 * Stands in for a buffer source during frost rendering, sending buffer requests to the wrapped
 * source below. While copying is on and FrostRender is active, a surface with a ready frost map
 * set gets a Tee. The Tee forwards each vertex to the real body buffer, copies it into up to four
 * overlay pass sinks, and, face by face, places spikes and glints on the set's anchor and glint
 * points. wrap starts a session and resets the vertex bounds, rest ends it and returns their
 * average extent, and suspend and resume pause copying in between. One Tee serves every request,
 * so its passes, floors and face state describe only the latest buffer handed out.
 */
package com.taldania.marrelics.client.render.frost;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Collections;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
final class FrostBufferSource extends MultiBufferSource.BufferSource {

    /**
     * Cap on overlay passes; the Tee's per-pass arrays have this length, so m_6299_ never asks for
     * more.
     */
    private static final int MAX_PASSES = 4;
    /**
     * Cap on anchor and glint hits collected by one face search; any further points in that face
     * are dropped.
     */
    private static final int MAX_HITS = 96;

    @Nullable
    private MultiBufferSource below;
    private boolean copying;

    /**
     * The single Tee, taken from FrostFastPath when FrostSink.FAST is set, and reused by every
     * m_6299_ call.
     */
    private final Tee tee = FrostSink.FAST ? FrostFastPath.tee() : new Tee();

    FrostBufferSource() {
        // This builder and the empty map are never handed out by m_6299_, which always answers
        // from below or from the client's buffers.
        super(new BufferBuilder(256), Collections.emptyMap());
    }

    void wrap(MultiBufferSource buffers) {
        below = buffers;
        copying = true;
        tee.measureAnew();
    }

    /**
     * Returns the average of the three extents of every vertex copied since wrap, or 0 if none was
     * copied.
     */
    float rest() {
        copying = false;
        tee.release();
        return tee.measured();
    }

    void suspend() {
        copying = false;
        tee.release();
    }

    void resume() {
        // Copying comes back only if wrap has set a target, so it stays off before the first wrap.
        copying = below != null;
    }

    @Override
    public VertexConsumer m_6299_(RenderType type) {
        MultiBufferSource buffers = below;
        if (buffers == null) {
            // Without wrap, requests fall through uncopied to the source reached by
            // Minecraft.m_91087_().m_91269_().m_110104_().
            return Minecraft.m_91087_().m_91269_().m_110104_().m_6299_(type);
        }
        if (!copying || !FrostRender.active()) {
            return buffers.m_6299_(type);
        }
        Tee tee = this.tee;
        // The shared tee is cleared before any check, so a request that ends up passing through
        // leaves no passes, set or sinks behind. A consumer from an earlier request must be
        // finished first, since this call retargets it.
        tee.release();
        FrostRenderTypes.Surface surface = FrostRenderTypes.surface(type);
        FrostMaps.Set set = surface == null ? null : FrostMaps.ready(surface.texture());
        // Only types mapped to a surface whose texture has a ready map set get frost; everything
        // else draws unchanged.
        if (set == null) {
            return buffers.m_6299_(type);
        }
        FrostRender.showing();
        // Skinned types draw their body in a frozen variant, but the tee is given the original
        // type, which noteTint passes to keepCoated.
        RenderType frozen = FrostRender.skinned(type)
                ? FrostRenderTypes.frozen(type, surface, set, FrostRender.frame()) : null;
        VertexConsumer body = buffers.m_6299_(frozen != null ? frozen : type);
        tee.retarget(body, type, FrostRender.bodyFloor());
        int passes = Math.min(FrostRender.passesFor(surface, set, frozen != null), MAX_PASSES);
        for (int i = 0; i < passes; i++) {
            FrostRender.Pass pass = FrostRender.pass(i);
            tee.pass(FrostSink.of(FrostRender.typeOf(pass, set, surface), false), pass);
        }
        tee.spikes = FrostRender.spikes() && set.anchors.length > 0 ? FrostSink.of(FrostSpikes.type(), true) : null;
        tee.glints = FrostRender.glints() && set.glints.length > 0 ? FrostSink.of(FrostGlints.type(), true) : null;
        // set is kept only when spikes or glints will use it; otherwise copy skips face assembly.
        tee.set = tee.spikes != null || tee.glints != null ? set : null;
        // Vertices are grouped into faces of four for quad surfaces and three for any other mode;
        // filled restarts so the first face begins at this buffer's first vertex.
        tee.corners = surface.mode() == VertexFormat.Mode.QUADS ? 4 : 3;
        tee.filled = 0;
        // With no passes, no set and a zero light floor the tee would only forward, so the body
        // itself is returned.
        return tee.idle() ? body : tee;
    }

    @Override
    public void m_173043_() {
        // Each flush is forwarded only when below is itself a BufferSource; otherwise nothing
        // happens.
        if (below instanceof MultiBufferSource.BufferSource source) {
            source.m_173043_();
        }
    }

    @Override
    public void m_109911_() {
        if (below instanceof MultiBufferSource.BufferSource source) {
            source.m_109911_();
        }
    }

    @Override
    public void m_109912_(RenderType type) {
        if (below instanceof MultiBufferSource.BufferSource source) {
            source.m_109912_(type);
        }
    }

    /**
     * Forwards every call to body and, on each finished vertex, copies it to the pass sinks and
     * feeds the face collector. Values from the builder-style calls are held in fields until
     * m_5752_.
     */
    static class Tee implements VertexConsumer {

        VertexConsumer body;
        @Nullable
        private RenderType type;
        /**
         * floor raises the body's light, and passFloor raises the light of non-lit passes, both
         * through FrostRender.raised.
         */
        int floor;
        private int passFloor;
        private boolean tintNoted;
        /**
         * Parallel per-pass arrays filled in order by pass; count says how many entries are live.
         */
        private final FrostSink[] sinks = new FrostSink[MAX_PASSES];
        private final int[] colors = new int[MAX_PASSES];
        private final boolean[] lit = new boolean[MAX_PASSES];
        private final boolean[] tintable = new boolean[MAX_PASSES];
        private int count;

        @Nullable
        FrostMaps.Set set;
        @Nullable
        FrostSink spikes;
        @Nullable
        FrostSink glints;

        int corners;
        int filled;
        /**
         * A red, green or blue channel below this value marks a vertex colour as tinted.
         */
        private static final int WHITE = 229;
        /**
         * Corners of the face being assembled, indexed by arrival order from 0 up to corners.
         */
        private final float[] faceX = new float[4];
        private final float[] faceY = new float[4];
        private final float[] faceZ = new float[4];
        private final float[] faceU = new float[4];
        private final float[] faceV = new float[4];
        private int faceNormal;
        private int faceLight;
        private int faceOverlay;
        /**
         * Bounds of the positions copied since measureAnew, read by measured.
         */
        private float minX;
        private float minY;
        private float minZ;
        private float maxX;
        private float maxY;
        private float maxZ;
        /**
         * Scratch for search: each hit's entry code, plus its two face coordinates a and b.
         */
        private final int[] hits = new int[MAX_HITS];
        private final float[] hitsAlong = new float[MAX_HITS * 2];

        private float x;
        private float y;
        private float z;
        /**
         * -1 sets every channel to 255, which tinted treats as untinted; colours are packed with
         * red in the low byte and alpha in the top byte.
         */
        private int color = -1;
        private float u;
        private float v;
        private int overlay;
        private int light;
        private int normal;

        /**
         * Sets the body and both floors and clears the passes and the once-per-buffer tint note;
         * the caller assigns set, spikes and glints after this.
         */
        void retarget(VertexConsumer body, RenderType type, int floor) {
            this.body = body;
            this.type = type;
            this.floor = floor;
            passFloor = FrostRender.passFloor();
            tintNoted = false;
            count = 0;
        }

        void pass(FrostSink sink, FrostRender.Pass pass) {
            // No bound check here; callers keep count at or below MAX_PASSES.
            int i = count++;
            sinks[i] = sink;
            colors[i] = FrostSink.packColor(pass.red, pass.green, pass.blue, pass.alpha);
            // Kind 2 passes are drawn with a fixed overlay and light, and kind 1 passes are
            // softened toward tinted vertex colours.
            lit[i] = pass.kind == 2;
            tintable[i] = pass.kind == 1;
        }

        void measureAnew() {
            // Extreme starting values make the first copied vertex set both ends of each axis.
            minZ = minY = minX = Float.MAX_VALUE;
            maxZ = maxY = maxX = -Float.MAX_VALUE;
        }

        float measured() {
            if (maxX < minX) {
                return 0.0F;
            }
            // Example: extents of 1, 2 and 3 give 2.
            return (maxX - minX + maxY - minY + maxZ - minZ) / 3.0F;
        }

        void release() {
            // body and floor are kept, so idle can still be false afterwards when floor is
            // nonzero.
            count = 0;
            set = null;
            spikes = null;
            glints = null;
        }

        final boolean idle() {
            return count == 0 && set == null && floor == 0;
        }

        final boolean watching() {
            return count > 0 || set != null;
        }

        static boolean tinted(int color) {
            // Alpha is ignored. Example: 0xFFFFFFFF is untinted, while a red channel of 200 is
            // tinted.
            return (color & 0xFF) < WHITE
                    || ((color >> 8) & 0xFF) < WHITE
                    || ((color >> 16) & 0xFF) < WHITE;
        }

        final void noteTint() {
            // keepCoated runs at most once per retarget, however many tinted vertices arrive.
            if (tintNoted) {
                return;
            }
            tintNoted = true;
            if (type != null) {
                FrostRender.keepCoated(type);
            }
        }

        @Override
        public void m_5954_(float x, float y, float z, float red, float green, float blue, float alpha,
                            float u, float v, int packedOverlay, int packedLight,
                            float normalX, float normalY, float normalZ) {
            int color = FrostSink.packColor(red, green, blue, alpha);
            if (tinted(color)) {
                noteTint();
            }
            // The body always gets the vertex with its light raised by floor; the copies keep the
            // unraised light and raise it per pass.
            body.m_5954_(x, y, z, red, green, blue, alpha, u, v, packedOverlay,
                    FrostRender.raised(packedLight, floor), normalX, normalY, normalZ);
            if (watching()) {
                copy(x, y, z, color, u, v, packedOverlay, packedLight, FrostSink.packNormal(normalX, normalY, normalZ));
            }
        }

        final void copy(float x, float y, float z, int color,
                        float u, float v, int overlay, int packedLight, int normal) {
            // Each pass puts its own colour in place of the vertex's, softened only for tintable
            // passes on tinted vertices.
            for (int i = 0; i < count; i++) {
                int drawn = colors[i];
                if (tintable[i] && tinted(color)) {
                    drawn = soften(drawn, color);
                }
                if (lit[i]) {
                    // Lit passes ignore the vertex's overlay and light and use
                    // OverlayTexture.f_118083_ with 15728880.
                    sinks[i].put(x, y, z, drawn, u, v, OverlayTexture.f_118083_, 15728880, normal);
                } else {
                    sinks[i].put(x, y, z, drawn, u, v, overlay, FrostRender.raised(packedLight, passFloor), normal);
                }
            }
            // Bounds grow only from copied vertices, so buffers the tee merely forwards don't
            // count toward measured.
            if (x < minX) {
                minX = x;
            }
            if (x > maxX) {
                maxX = x;
            }
            if (y < minY) {
                minY = y;
            }
            if (y > maxY) {
                maxY = y;
            }
            if (z < minZ) {
                minZ = z;
            }
            if (z > maxZ) {
                maxZ = z;
            }
            if (set == null) {
                return;
            }
            int i = filled;
            faceX[i] = x;
            faceY[i] = y;
            faceZ[i] = z;
            faceU[i] = u;
            faceV[i] = v;
            // Normal, light and overlay for the whole face come from its first corner.
            if (i == 0) {
                faceNormal = normal;
                faceLight = packedLight;
                faceOverlay = overlay;
            }
            // Once corners vertices have arrived, the face is processed and the counter wraps for
            // the next one, so every primitive must arrive as exactly corners vertices in order.
            if (++filled < corners) {
                return;
            }
            filled = 0;
            face(set);
        }

        // Scales each pass channel by two thirds plus a third of the body's channel.
        static int soften(int pass, int body) {
            // Example: pass red 255 with body red 128 gives (128 * 85 + 127) / 255 = 43, a factor
            // of 213 and a result of 213; body red 0 gives 170, and body red 255 leaves 255.
            int red = (pass & 0xFF) * (170 + (((body & 0xFF) * 85 + 127) / 255)) / 255;
            int green = ((pass >> 8) & 0xFF)
                    * (170 + ((((body >> 8) & 0xFF) * 85 + 127) / 255)) / 255;
            int blue = ((pass >> 16) & 0xFF)
                    * (170 + ((((body >> 16) & 0xFF) * 85 + 127) / 255)) / 255;
            // Alpha is taken unchanged from the pass colour.
            return (pass & 0xFF000000) | (blue << 16) | (green << 8) | red;
        }

        private void face(FrostMaps.Set set) {
            int n = corners;
            // Hits for these UVs are reused from set.faces when present; otherwise search runs and
            // its result is stored with keep.
            int[] found = set.faces.find(faceU, faceV, n);
            int count;
            float[] along;
            if (found == null) {
                count = search(set);
                set.faces.keep(hits, hitsAlong, count);
                found = hits;
                along = hitsAlong;
            } else {
                count = found.length;
                along = set.faces.along();
            }
            // For quads, corners 0, 1 and 3 span the face as a parallelogram; for triangles,
            // corners 0, 1 and 2.
            int second = n == 4 ? 3 : 2;
            for (int i = 0; i < count; i++) {
                int entry = found[i];
                // Bit 0 of an entry selects glint or anchor, and the rest is the point's index,
                // with four floats per point: u, v and two values passed on to lit or stand.
                boolean glint = (entry & 1) != 0;
                // Kinds whose sink is off are skipped, since a cached list may still hold them.
                if (glint ? glints == null : spikes == null) {
                    continue;
                }
                float[] places = glint ? set.glints : set.anchors;
                int at = (entry >> 1) * 4;
                if (glint) {
                    if (!FrostGlints.shows(entry >> 1, places.length / 4)) {
                        continue;
                    }
                    float lit = FrostGlints.lit(places[at + 2], places[at + 3]);
                    // Glints at 0.03 or below are not emitted.
                    if (lit > 0.03F) {
                        glint(set, along[i * 2], along[i * 2 + 1], second, lit);
                    }
                } else if (FrostSpikes.grows(entry >> 1, set.anchors.length / 4)) {
                    stand(along[i * 2], along[i * 2 + 1], second, places[at + 2], places[at + 3]);
                }
            }
        }

        /**
         * Scans only the board cells under the face's UV bounds and solves, for each point there,
         * its coordinates along the two face edges.
         */
        private int search(FrostMaps.Set set) {
            int n = corners;
            int count = 0;
            float minU = faceU[0];
            float maxU = minU;
            float minV = faceV[0];
            float maxV = minV;
            for (int i = 1; i < n; i++) {
                minU = Math.min(minU, faceU[i]);
                maxU = Math.max(maxU, faceU[i]);
                minV = Math.min(minV, faceV[i]);
                maxV = Math.max(maxV, faceV[i]);
            }
            // A face lying wholly outside the 0 to 1 texture range can't hold any point.
            if (maxU < 0.0F || minU > 1.0F || maxV < 0.0F || minV > 1.0F) {
                return 0;
            }
            int board = FrostMaps.BOARD;
            // Cell bounds are clamped to the board, so a face that is partly outside the range
            // scans only the cells it covers.
            int fromX = Math.max(0, (int) (minU * board));
            int toX = Math.min(board - 1, (int) (maxU * board));
            int fromY = Math.max(0, (int) (minV * board));
            int toY = Math.min(board - 1, (int) (maxV * board));
            int second = n == 4 ? 3 : 2;
            float edgeU1 = faceU[1] - faceU[0];
            float edgeV1 = faceV[1] - faceV[0];
            float edgeU2 = faceU[second] - faceU[0];
            float edgeV2 = faceV[second] - faceV[0];
            // Twice the signed area of the UV triangle; near zero the edges are parallel and no
            // coordinates can be solved, so the face yields no hits.
            float area = edgeU1 * edgeV2 - edgeV1 * edgeU2;
            if (Math.abs(area) < 1.0e-10F) {
                return 0;
            }
            for (int sy = fromY; sy <= toY; sy++) {
                for (int sx = fromX; sx <= toX; sx++) {
                    int[] square = set.board[sy * board + sx];
                    if (square == null) {
                        continue;
                    }
                    for (int entry : square) {
                        float[] places = (entry & 1) != 0 ? set.glints : set.anchors;
                        int at = (entry >> 1) * 4;
                        float u = places[at];
                        float v = places[at + 1];
                        // A cheap rejection by the face's UV bounds before solving.
                        if (u < minU || u > maxU || v < minV || v > maxV) {
                            continue;
                        }
                        // Cramer's rule for uv = corner 0 + a * edge1 + b * edge2. Example: UVs
                        // (0,0), (1,0), (1,1), (0,1) give an area of 1, and a point at (0.25, 0.5)
                        // gives a = 0.25 and b = 0.5.
                        float a = ((u - faceU[0]) * edgeV2 - (v - faceV[0]) * edgeU2) / area;
                        float b = (edgeU1 * (v - faceV[0]) - edgeV1 * (u - faceU[0])) / area;
                        // Quads accept the unit square of a and b; triangles also require a + b to
                        // be at most 1.
                        if (a < 0.0F || b < 0.0F || (n == 4 ? a > 1.0F || b > 1.0F : a + b > 1.0F)) {
                            continue;
                        }
                        // At MAX_HITS the remaining points are dropped, and the partial list is
                        // returned and cached.
                        if (count == MAX_HITS) {
                            return count;
                        }
                        hits[count] = entry;
                        hitsAlong[count * 2] = a;
                        hitsAlong[count * 2 + 1] = b;
                        count++;
                    }
                }
            }
            return count;
        }

        /**
         * Places a spike at the same a and b along the face's position edges, so the UV hit maps
         * onto the 3D face.
         */
        private void stand(float a, float b, int second, float when, float chance) {
            float x1 = faceX[1] - faceX[0];
            float y1 = faceY[1] - faceY[0];
            float z1 = faceZ[1] - faceZ[0];
            float x2 = faceX[second] - faceX[0];
            float y2 = faceY[second] - faceY[0];
            float z2 = faceZ[second] - faceZ[0];
            float lengthSquared = x1 * x1 + y1 * y1 + z1 * z1;
            // A near-zero first edge gives no direction to use as a tangent, so no spike is
            // placed.
            if (lengthSquared < 1.0e-10F) {
                return;
            }
            // Edge 1 times Mth.m_264536_ of its squared length gives the tangent, and the cross
            // product below is scaled the same way.
            float scale = Mth.m_264536_(lengthSquared);
            float tangentX = x1 * scale;
            float tangentY = y1 * scale;
            float tangentZ = z1 * scale;
            float normalX = y1 * z2 - z1 * y2;
            float normalY = z1 * x2 - x1 * z2;
            float normalZ = x1 * y2 - y1 * x2;
            lengthSquared = normalX * normalX + normalY * normalY + normalZ * normalZ;
            if (lengthSquared < 1.0e-14F) {
                return;
            }
            scale = Mth.m_264536_(lengthSquared);
            int own = faceNormal;
            // The packed face normal is read as signed bytes; if the cross product points against
            // it, scale is negated so the spike normal agrees with the face's stored side.
            if (normalX * (byte) own + normalY * (byte) (own >> 8) + normalZ * (byte) (own >> 16) < 0.0F) {
                scale = -scale;
            }
            FrostSpikes.emit(spikes, faceX[0] + a * x1 + b * x2, faceY[0] + a * y1 + b * y2, faceZ[0] + a * z1 + b * z2,
                    normalX * scale, normalY * scale, normalZ * scale,
                    tangentX, tangentY, tangentZ, when, chance, faceLight, faceOverlay);
        }

        /**
         * The inverse of the UV edge matrix turns a step of glintU along u and glintV along v into
         * amounts of a and b, which the position edges carry into 3D directions. Example: with a
         * unit-square UV layout, alongU1 is glintU and alongU2 is 0, so the u direction is glintU
         * times edge 1.
         */
        private void glint(FrostMaps.Set set, float a, float b, int second, float lit) {
            float edgeU1 = faceU[1] - faceU[0];
            float edgeV1 = faceV[1] - faceV[0];
            float edgeU2 = faceU[second] - faceU[0];
            float edgeV2 = faceV[second] - faceV[0];
            float area = edgeU1 * edgeV2 - edgeV1 * edgeU2;
            float x1 = faceX[1] - faceX[0];
            float y1 = faceY[1] - faceY[0];
            float z1 = faceZ[1] - faceZ[0];
            float x2 = faceX[second] - faceX[0];
            float y2 = faceY[second] - faceY[0];
            float z2 = faceZ[second] - faceZ[0];
            float alongU1 = set.glintU * edgeV2 / area;
            float alongU2 = -set.glintU * edgeV1 / area;
            float alongV1 = -set.glintV * edgeU2 / area;
            float alongV2 = set.glintV * edgeU1 / area;
            int own = faceNormal;
            // The face normal is passed as its signed bytes divided by 127.
            FrostGlints.emit(glints, faceX[0] + a * x1 + b * x2, faceY[0] + a * y1 + b * y2, faceZ[0] + a * z1 + b * z2,
                    alongU1 * x1 + alongU2 * x2, alongU1 * y1 + alongU2 * y2, alongU1 * z1 + alongU2 * z2,
                    alongV1 * x1 + alongV2 * x2, alongV1 * y1 + alongV2 * y2, alongV1 * z1 + alongV2 * z2,
                    (byte) own / 127.0F, (byte) (own >> 8) / 127.0F, (byte) (own >> 16) / 127.0F, lit);
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            // Builder-style calls store their value for the copy at m_5752_ and forward it
            // unchanged to body.
            this.x = (float) x;
            this.y = (float) y;
            this.z = (float) z;
            body.m_5483_(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            color = ((alpha & 0xFF) << 24) | ((blue & 0xFF) << 16) | ((green & 0xFF) << 8) | (red & 0xFF);
            if (tinted(color)) {
                noteTint();
            }
            body.m_6122_(red, green, blue, alpha);
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            this.u = u;
            this.v = v;
            body.m_7421_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            // Packs u into the low 16 bits and v into the high 16 bits.
            overlay = (u & 0xFFFF) | ((v & 0xFFFF) << 16);
            body.m_7122_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            light = (u & 0xFFFF) | ((v & 0xFFFF) << 16);
            // The body gets the raised light split back into its two halves, while the field keeps
            // the unraised value for copy.
            int raised = FrostRender.raised(light, floor);
            body.m_7120_(raised & 0xFFFF, (raised >> 16) & 0xFFFF);
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            normal = FrostSink.packNormal(x, y, z);
            body.m_5601_(x, y, z);
            return this;
        }

        @Override
        public void m_5752_() {
            // Fields are not reset after a vertex, so any value the caller leaves unset carries
            // over from the previous vertex.
            body.m_5752_();
            if (watching()) {
                copy(x, y, z, color, u, v, overlay, light, normal);
            }
        }

        @Override
        public void m_7404_(int red, int green, int blue, int alpha) {
            color = ((alpha & 0xFF) << 24) | ((blue & 0xFF) << 16) | ((green & 0xFF) << 8) | (red & 0xFF);
            if (tinted(color)) {
                noteTint();
            }
            body.m_7404_(red, green, blue, alpha);
        }

        @Override
        public void m_141991_() {
            // Back to -1, which counts as untinted for the vertices that follow.
            color = -1;
            body.m_141991_();
        }
    }
}
