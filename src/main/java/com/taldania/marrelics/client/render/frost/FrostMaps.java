/*
 * Keeps one set of frost textures for each source texture and builds it over several client ticks.
 * ready registers an unknown source and queues it, returning null until its set is uploaded. tick
 * reads at most two queued textures back from the GPU and hands their pixels to FrostPattern.paint
 * on a background executor. It uploads finished results on the calling thread and drops sets that
 * have gone unused longer than IDLE_TICKS. The map, the queue and the tick counter now are static
 * and shared by all these calls, and clear empties them.
 */
package com.taldania.marrelics.client.render.frost;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.taldania.marrelics.MARRelicsMod;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.ModList;
import org.lwjgl.opengl.GL11;

@OnlyIn(Dist.CLIENT)
public final class FrostMaps {

    private static final long IDLE_TICKS = 900L * 2;

    /**
     * Sources wider or taller than this are marked failed rather than read.
     */
    private static final int MAX_SOURCE_SIDE = 4096;

    private static final int READS_PER_TICK = 2;

    /**
     * The board splits texture space into a 16 by 16 grid, and each square lists the anchors and
     * glints that fall inside it.
     */
    static final int BOARD = 16;

    /**
     * Per-source state: texture names fixed at construction, the painted anchors and glints, and
     * the flags ready, failed and painting, which carry it from queued to uploaded.
     */
    public static final class Set {
        final ResourceLocation source;
        final ResourceLocation[] coats = new ResourceLocation[4];
        final ResourceLocation flash;
        @Nullable
        private ResourceLocation frozen;
        @Nullable
        private ResourceLocation frozenBlended;
        @Nullable
        ResourceLocation dissolve;
        private final ResourceLocation frozenName;
        private final ResourceLocation frozenBlendedName;
        private final ResourceLocation dissolveName;
        float[] anchors = new float[0];
        float[] glints = new float[0];
        float glintU;
        float glintV;
        int[][] board = new int[BOARD * BOARD][];
        final FrostFaces faces = new FrostFaces();
        private int sourceWidth;
        private int sourceHeight;
        private boolean ready;
        private boolean failed;
        private int attempts;
        private long lastUsed;
        @Nullable
        private CompletableFuture<FrostPattern.Result> painting;

        private Set(ResourceLocation source) {
            this.source = source;
            // Names combine the hex hash of the full source with its path reduced to lowercase
            // letters, digits and underscores, cut to 120 characters, so sources whose paths
            // sanitize alike are told apart by the hash.
            String base = "frost/" + Integer.toHexString(source.toString().hashCode()) + "_"
                    + source.m_135815_().replaceAll("[^a-z0-9_]", "_");
            if (base.length() > 120) {
                base = base.substring(0, 120);
            }
            for (int i = 0; i < coats.length; i++) {
                coats[i] = new ResourceLocation("marrelics", base + "/coat" + i);
            }
            flash = new ResourceLocation("marrelics", base + "/flash");
            frozenName = new ResourceLocation("marrelics", base + "/frozen");
            frozenBlendedName = new ResourceLocation("marrelics", base + "/frozen_blended");
            dissolveName = new ResourceLocation("marrelics", base + "/dissolve");
        }

        /**
         * Falls back to the unblended frozen texture when no blended one was painted; both are
         * null before upload and after release.
         */
        @Nullable
        ResourceLocation frozenFor(boolean blended) {
            return blended && frozenBlended != null ? frozenBlended : frozen;
        }
    }

    private static final Map<ResourceLocation, Set> SETS = new HashMap<>();
    private static final ArrayDeque<Set> WAITING = new ArrayDeque<>();

    private static long now;

    private FrostMaps() {}

    @Nullable
    public static Set ready(ResourceLocation source) {
        Set set = SETS.get(source);
        if (set == null) {
            set = new Set(source);
            SETS.put(source, set);
            WAITING.add(set);
        }
        // Every call refreshes lastUsed, so a set in steady use is never evicted; a failed set
        // stays in the map and keeps returning null.
        set.lastUsed = now;
        return set.ready ? set : null;
    }

    public static void tick() {
        now++;
        if (SETS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        TextureManager textures = mc.m_91097_();
        for (int i = 0; i < READS_PER_TICK && !WAITING.isEmpty(); i++) {
            read(textures, WAITING.poll());
        }
        boolean dropped = false;
        Iterator<Set> it = SETS.values().iterator();
        while (it.hasNext()) {
            Set set = it.next();
            // Because isDone is true, join below returns without blocking. An exception from the
            // painting or from the upload marks the set failed, so it is never read again.
            if (set.painting != null && set.painting.isDone()) {
                CompletableFuture<FrostPattern.Result> painting = set.painting;
                set.painting = null;
                try {
                    upload(textures, set, painting.join(), set.sourceWidth, set.sourceHeight);
                    set.ready = true;
                } catch (RuntimeException e) {
                    set.failed = true;
                    MARRelicsMod.LOGGER.debug("Could not paint the rime for {}", set.source, e);
                }
            }
            // A set is dropped only when nothing is painting for it, it is not queued, and more
            // than 1800 ticks have passed since ready last asked for it.
            if (set.painting == null && now - set.lastUsed > IDLE_TICKS && !WAITING.contains(set)) {
                release(textures, set);
                it.remove();
                dropped = true;
            }
        }
        if (dropped) {
            forgetMeshes();
        }
    }

    /**
     * FrostEpicFight.clear is reached only when the mod with id epicfight is loaded.
     */
    private static void forgetMeshes() {
        if (ModList.get().isLoaded("epicfight")) {
            FrostEpicFight.clear();
        }
    }

    private static void read(TextureManager textures, Set set) {
        if (set.ready || set.failed || set.painting != null) {
            return;
        }
        AbstractTexture texture = textures.m_174786_(set.source, null);
        if (texture == null) {
            // A texture that is not yet known is queued again, and the fortieth lookup that finds
            // nothing marks the set failed instead.
            if (++set.attempts < 40) {
                WAITING.add(set);
            } else {
                set.failed = true;
            }
            return;
        }
        if (texture instanceof TextureAtlas) {
            set.failed = true;
            return;
        }
        try {
            // The size comes from mip level 0 of the bound GL texture, and a size outside 1 to
            // 4096 on either side fails the set.
            GlStateManager._bindTexture(texture.m_117963_());
            int width = GlStateManager._getTexLevelParameter(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
            int height = GlStateManager._getTexLevelParameter(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
            if (width <= 0 || height <= 0 || width > MAX_SOURCE_SIDE || height > MAX_SOURCE_SIDE) {
                set.failed = true;
                return;
            }
            int[] pixels;
            // The pixel array is taken before try-with-resources closes the image; together with
            // the size and the salt, it is all the background task uses.
            try (NativeImage image = new NativeImage(width, height, false)) {
                image.m_85045_(0, false);
                pixels = image.m_266370_();
            }
            // The salt comes from the source name, so the same texture always gives
            // FrostPattern.paint the same seed.
            int salt = set.source.toString().hashCode();
            // The source size is kept on the set because upload sizes the frozen and dissolve
            // textures by it, while coats and flash use the result's own size.
            set.sourceWidth = width;
            set.sourceHeight = height;
            set.painting = CompletableFuture.supplyAsync(
                    () -> FrostPattern.paint(width, height, pixels, salt), Util.m_183991_());
        } catch (RuntimeException e) {
            set.failed = true;
            MARRelicsMod.LOGGER.debug("Could not read the texture {} for its rime", set.source, e);
        }
    }

    private static void upload(TextureManager textures, Set set, FrostPattern.Result result,
                               int sourceWidth, int sourceHeight) {
        for (int i = 0; i < set.coats.length; i++) {
            textures.m_118495_(set.coats[i], new FrostTexture(result.width(), result.height(), result.coats()[i]));
        }
        textures.m_118495_(set.flash, new FrostTexture(result.width(), result.height(), result.flash()));
        // frozen and dissolve are registered only when the result has a frozen image, and
        // frozenBlended only in addition to those.
        if (result.frozen() != null) {
            textures.m_118495_(set.frozenName, new FrostTexture(sourceWidth, sourceHeight, result.frozen()));
            set.frozen = set.frozenName;
            textures.m_118495_(set.dissolveName, new FrostTexture(sourceWidth, sourceHeight, result.dissolve()));
            set.dissolve = set.dissolveName;
            if (result.frozenBlended() != null) {
                textures.m_118495_(set.frozenBlendedName,
                        new FrostTexture(sourceWidth, sourceHeight, result.frozenBlended()));
                set.frozenBlended = set.frozenBlendedName;
            }
        }
        set.anchors = result.anchors();
        set.glints = result.glints();
        set.glintU = result.glintU();
        set.glintV = result.glintV();
        // First pass counts entries per board square, second pass fills them in
        int[] counts = new int[BOARD * BOARD];
        for (int pass = 0; pass < 2; pass++) {
            for (int kind = 0; kind < 2; kind++) {
                float[] places = kind == 0 ? set.anchors : set.glints;
                for (int n = 0; n * 4 < places.length; n++) {
                    // Each entry spans four floats, the first two being its u and v, and the cap
                    // keeps a coordinate of 1.0 in the last square. For u 0.5 and v 0.99 the
                    // square is 15 * 16 + 8 = 248.
                    int x = Math.min(BOARD - 1, (int) (places[n * 4] * BOARD));
                    int y = Math.min(BOARD - 1, (int) (places[n * 4 + 1] * BOARD));
                    int square = y * BOARD + x;
                    if (pass == 0) {
                        counts[square]++;
                    } else {
                        if (set.board[square] == null) {
                            set.board[square] = new int[counts[square]];
                        }
                        // Each entry packs its index with the kind in the low bit, so anchor 3
                        // becomes 6 and glint 3 becomes 7. Decrementing fills each square from its
                        // end and leaves every count at zero.
                        set.board[square][--counts[square]] = (n << 1) | kind;
                    }
                }
            }
        }
    }

    private static void release(TextureManager textures, Set set) {
        // Only sets marked ready have their names passed to m_118513_, and the nullable names are
        // cleared afterwards.
        if (!set.ready) {
            return;
        }
        for (ResourceLocation name : set.coats) {
            textures.m_118513_(name);
        }
        textures.m_118513_(set.flash);
        if (set.frozen != null) {
            textures.m_118513_(set.frozen);
        }
        if (set.frozenBlended != null) {
            textures.m_118513_(set.frozenBlended);
        }
        if (set.dissolve != null) {
            textures.m_118513_(set.dissolve);
        }
        set.frozen = null;
        set.frozenBlended = null;
        set.dissolve = null;
    }

    /**
     * Releases every set and empties the map and the queue. A painting still running is no longer
     * tracked, so its result is never uploaded. The FrostRenderTypes cache and the meshes are
     * cleared as well.
     */
    public static void clear() {
        TextureManager textures = Minecraft.m_91087_().m_91097_();
        for (Set set : SETS.values()) {
            release(textures, set);
        }
        SETS.clear();
        WAITING.clear();
        FrostRenderTypes.clear();
        forgetMeshes();
    }
}
