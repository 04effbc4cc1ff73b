/*
 * Animates a frost overlay texture for the bracer. A source image is read once into a FrostMap of
 * ice texels and rime texels. Ice texels light up in waves after strikes, and rime texels glint on
 * their own hashed schedules. Each entity gets a Frame that owns a dynamic texture; frame()
 * repaints it at most once per game tick through State, which remembers each texel's colour and
 * uploads only what changed. Cuts map texels to model faces for each side, so callers can ask
 * which faces show lit ice or rime. A client tick clock frees frames unused for over 100 ticks,
 * and all frames are freed while Minecraft's f_91073_ is null; reload() drops the map and cuts so
 * they are rebuilt.
 */
package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.taldania.marrelics.MARRelicsMod;
import com.taldania.marrelics.client.RimeGiantBracerClientState;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "marrelics", value = Dist.CLIENT)
public final class RimeGiantBracerFrost {
    private static final ResourceLocation MAP =
            new ResourceLocation("marrelics", "textures/entity/rime_giant_bracer_frost.png");
    
    /**
     * Rime glint periods run from 160 to 399 ticks: MIN_GLINT_PERIOD plus a hashed offset below
     * GLINT_PERIOD_SPREAD.
     */
    private static final int MIN_GLINT_PERIOD = 160;
    private static final int GLINT_PERIOD_SPREAD = 240;
    /**
     * Brightness for the first six ticks of each glint cycle; in every other tick the rime texel
     * is painted 0.
     */
    private static final float[] GLINT = { 0.35F, 0.85F, 1.0F, 0.7F, 0.4F, 0.15F };
    /**
     * Frames whose lastUsed is more than this many client ticks old are released.
     */
    private static final int UNUSED_TICKS = 100;
    /**
     * Up to this many changed texels are uploaded one by one. With more changes, the bounding box
     * of all changes is uploaded instead.
     */
    private static final int FEW = 12;
    
    /**
     * One frame per entity UUID, each holding a registered texture until it is released.
     */
    private static final Map<UUID, Frame> FRAMES = new HashMap<>();
    /**
     * One cached Cut per side index (0 or 1), rebuilt whenever its model or map changes.
     */
    private static final Cut[] CUTS = new Cut[2];
    private static FrostMap map;
    /**
     * Client tick counter; frames store it as lastUsed.
     */
    private static long clock;
    
    /**
     * along is the red channel scaled to 0..1 and sets how far along its spike the texel sits.
     * spike is the green channel divided by ten and rounded.
     */
    record Ice(int x, int y, float along, int spike) {}
    
    /**
     * period and phase are in game ticks and both come from the texel's hash.
     */
    record Rime(int x, int y, int period, int phase) {}
    
    interface Pixels {
        int abgr(int x, int y);
    }
    
    record FrostMap(int width, int height, Ice[] ice, Rime[] rime) {
        static final FrostMap EMPTY = new FrostMap(0, 0, new Ice[0], new Rime[0]);
        
        boolean isEmpty() {
            return ice.length == 0 && rime.length == 0;
        }
        
        int texels() {
            return ice.length + rime.length;
        }
        
        /**
         * Scans row by row. Ice wins over rime: a rounded spike number of green/10 above zero
         * makes ice. For example, green 5 gives 0.5, which rounds to 1, and green 25 gives 3,
         * while green 4 rounds to 0. Pixels that are not ice become rime when blue is above 127,
         * and all others are ignored.
         */
        static FrostMap read(int width, int height, Pixels pixels) {
            List<Ice> ice = new ArrayList<>();
            List<Rime> rime = new ArrayList<>();
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int color = pixels.abgr(x, y);
                    // Pixels arrive as ABGR, so alpha is the top byte and red the lowest; fully
                    // transparent pixels are skipped.
                    if (color >>> 24 == 0) continue;
                    int r = color & 255;
                    int g = color >>> 8 & 255;
                    int b = color >>> 16 & 255;
                    int spike = Math.round(g / 10.0F);
                    if (spike > 0) {
                        ice.add(new Ice(x, y, r / 255.0F, spike));
                    } else if (b > 127) {
                        int hash = hash(x, y);
                        // Period and phase use different bits of the same hash. The phase spans
                        // 0..399, so it can fall anywhere within even the longest period.
                        rime.add(new Rime(x, y, MIN_GLINT_PERIOD + Math.floorMod(hash, GLINT_PERIOD_SPREAD),
                                Math.floorMod(hash >>> 9, MIN_GLINT_PERIOD + GLINT_PERIOD_SPREAD)));
                    }
                }
            }
            // An image with neither ice nor rime maps to the shared EMPTY, which frame() treats as
            // nothing to draw.
            if (ice.isEmpty() && rime.isEmpty()) return EMPTY;
            return new FrostMap(width, height, ice.toArray(new Ice[0]), rime.toArray(new Rime[0]));
        }
    }
    
    /**
     * Precomputes, for one model and map, the faces each texel covers and the face sets touched by
     * ice and by rime. Texel indices follow State.shown: ice first, then rime offset by the ice
     * count.
     */
    static final class Cut {
        final FacingModel model;
        final FrostMap map;
        final int[][] facesOf;
        final BitSet ice;
        final BitSet rime;
        
        Cut(FacingModel model, FrostMap map) {
            this.model = model;
            this.map = map;
            int[] xs = new int[map.texels()];
            int[] ys = new int[map.texels()];
            LitModel.Texels iceTexels = new LitModel.Texels(map.width(), map.height());
            LitModel.Texels rimeTexels = new LitModel.Texels(map.width(), map.height());
            for (int i = 0; i < map.ice().length; i++) {
                xs[i] = map.ice()[i].x();
                ys[i] = map.ice()[i].y();
                iceTexels.set(xs[i], ys[i]);
            }
            for (int i = 0; i < map.rime().length; i++) {
                int texel = map.ice().length + i;
                xs[texel] = map.rime()[i].x();
                ys[texel] = map.rime()[i].y();
                rimeTexels.set(xs[texel], ys[texel]);
            }
            // facesOf[i] lists the faces over texel i; the ice and rime sets come from model.lit
            // for each texel kind.
            this.facesOf = model.facesOver(map.width(), map.height(), xs, ys);
            this.ice = model.lit(iceTexels);
            this.rime = model.lit(rimeTexels);
        }
    }
    
    interface Canvas {
        void set(int x, int y, int abgr);
    }
    
    interface Card {
        void all();
        
        void box(int x, int y, int w, int h);
    }
    
    /**
     * Per-frame record of the colour last written to each texel, plus the dirty region of the
     * current paint and cached face sets per side. paints rises with every paint, which
     * invalidates those caches.
     */
    static final class State {
        final int[] shown;
        /**
         * True while any ice texel was lit by the last ice pass, so paint keeps repainting ice
         * until every ice texel has faded back to 0.
         */
        boolean iceLit;
        private boolean uploaded;
        int changed;
        private int changedX0, changedY0, changedX1, changedY1;
        private final int[] few = new int[FEW * 2];
        int paints;
        private final BitSet[] spikeFaces = { new BitSet(), new BitSet() };
        private final BitSet[] rimeFaces = { new BitSet(), new BitSet() };
        private final Cut[] foundWith = new Cut[2];
        private final int[] foundAt = new int[2];
        
        State(int texels) {
            shown = new int[texels];
        }
        
        /**
         * Writes only when the colour differs. The first FEW changes are kept individually, and
         * every change widens an exclusive bounding box. For example, changes at (3,4) and (7,2)
         * give x 3..8 and y 2..5.
         */
        private void put(Canvas canvas, int index, int x, int y, int abgr) {
            if (shown[index] == abgr) return;
            shown[index] = abgr;
            canvas.set(x, y, abgr);
            if (changed < FEW) {
                few[changed * 2] = x;
                few[changed * 2 + 1] = y;
            }
            if (changed == 0) {
                changedX0 = x;
                changedY0 = y;
                changedX1 = x + 1;
                changedY1 = y + 1;
            } else {
                changedX0 = Math.min(changedX0, x);
                changedY0 = Math.min(changedY0, y);
                changedX1 = Math.max(changedX1, x + 1);
                changedY1 = Math.max(changedY1, y + 1);
            }
            changed++;
        }
        
        /**
         * The first call sends the whole texture. After that it sends the box when there are more
         * than FEW changes, or otherwise each recorded texel as a 1x1 region; with no changes
         * nothing is sent.
         */
        void upload(Card card) {
            if (!uploaded) {
                card.all();
                uploaded = true;
            } else if (changed > FEW) {
                card.box(changedX0, changedY0, changedX1 - changedX0, changedY1 - changedY0);
            } else {
                for (int i = 0; i < changed; i++) {
                    card.box(few[i * 2], few[i * 2 + 1], 1, 1);
                }
            }
        }
        
        BitSet spikes(int side, Cut cut) {
            find(side, cut);
            return spikeFaces[side];
        }
        
        BitSet rime(int side, Cut cut) {
            find(side, cut);
            return rimeFaces[side];
        }
        
        private void find(int side, Cut cut) {
            // The result stays cached until the cut changes or another paint happens.
            if (foundWith[side] == cut && foundAt[side] == paints) return;
            BitSet ice = spikeFaces[side];
            ice.clear();
            // Ice texels are skipped when iceLit is false, because they are all 0 then. Faces
            // under every non-zero texel are collected before being split by kind.
            for (int i = iceLit ? 0 : cut.map.ice().length; i < shown.length; i++) {
                if (shown[i] == 0) continue;
                for (int face : cut.facesOf[i]) ice.set(face);
            }
            BitSet rime = rimeFaces[side];
            rime.clear();
            // The rime set must copy the full union before the ice set is narrowed to cut.ice in
            // place.
            rime.or(ice);
            rime.and(cut.rime);
            ice.and(cut.ice);
            foundWith[side] = cut;
            foundAt[side] = paints;
        }
    }
    
    /**
     * Owns one entity's dynamic texture, its registered location and render type, and the State
     * used to paint it. It is both the Canvas that writes into the pixel image and the Card that
     * uploads it.
     */
    static final class Frame implements Canvas, Card {
        private final DynamicTexture texture;
        private final ResourceLocation location;
        private final RenderType renderType;
        private final FrostMap map;
        private final State state;
        private NativeImage pixels;
        /**
         * Starting at Long.MIN_VALUE means the first call to frame() always paints.
         */
        private long paintedAt = Long.MIN_VALUE;
        private long lastUsed;
        
        private Frame(UUID player, FrostMap map) {
            this.map = map;
            this.state = new State(map.texels());
            texture = new DynamicTexture(map.width(), map.height(), true);
            texture.m_117960_(false, false);
            // The location includes the player UUID, so each entity registers its own texture.
            location = new ResourceLocation("marrelics", "dynamic/rime_giant_bracer_frost/" + player);
            Minecraft.m_91087_().m_91097_().m_118495_(location, texture);
            renderType = RenderType.m_110488_(location);
        }
        
        RenderType type() {
            return renderType;
        }
        
        /**
         * Returns null when the model has no faces; otherwise returns the lit spike faces for that
         * side.
         */
        BitSet spikes(int side, FacingModel model) {
            Cut cut = RimeGiantBracerFrost.cut(side, model, map);
            return cut == null ? null : state.spikes(side, cut);
        }
        
        BitSet rime(int side, FacingModel model) {
            Cut cut = RimeGiantBracerFrost.cut(side, model, map);
            return cut == null ? null : state.rime(side, cut);
        }
        
        @Override
        public void set(int x, int y, int abgr) {
            pixels.m_84988_(x, y, abgr);
        }
        
        @Override
        public void all() {
            texture.m_117985_();
        }
        
        @Override
        public void box(int x, int y, int w, int h) {
            texture.m_117966_();
            pixels.m_85013_(0, x, y, x, y, w, h, false, false, false, false);
        }
        
        private void release() {
            Minecraft.m_91087_().m_91097_().m_118513_(location);
        }
    }
    
    private RimeGiantBracerFrost() {}
    
    /**
     * Returns null when the map is empty or the texture gives no pixel image. A cached frame built
     * from an older map is released and replaced. Painting happens at most once per game-time
     * value, so several draws in one tick share a single paint. lastUsed takes the client clock,
     * not game time.
     */
    static Frame frame(LivingEntity entity) {
        FrostMap map = map();
        if (map.isEmpty()) return null;
        Frame frame = FRAMES.get(entity.m_20148_());
        if (frame == null || frame.map != map) {
            if (frame != null) frame.release();
            frame = new Frame(entity.m_20148_(), map);
            FRAMES.put(entity.m_20148_(), frame);
        }
        frame.lastUsed = clock;
        long gameTime = entity.m_9236_().m_46467_();
        if (frame.paintedAt != gameTime) {
            frame.pixels = frame.texture.m_117991_();
            // Returning before paintedAt is set means the next call tries to paint again.
            if (frame.pixels == null) return null;
            paint(frame, map, frame.state,
                    RimeGiantBracerClientState.strikes(entity.m_20148_()), gameTime);
            frame.state.upload(frame);
            frame.paintedAt = gameTime;
        }
        return frame;
    }
    
    private static Cut cut(int side, FacingModel model, FrostMap map) {
        // A model with no faces gets no cut, and the Frame accessors pass that on as null.
        if (model.allFaces == 0) return null;
        Cut cut = CUTS[side];
        if (cut == null || cut.model != model || cut.map != map) {
            cut = new Cut(model, map);
            CUTS[side] = cut;
        }
        return cut;
    }
    
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        clock++;
        if (Minecraft.m_91087_().f_91073_ == null) {
            clear();
            return;
        }
        // Unused frames are swept once every 20 client ticks.
        if (clock % 20 == 0) releaseUnused();
    }
    
    public static void reload() {
        // Clearing the map makes the next frame() load it again from resources. The cuts and
        // textures were built from the old map, so they are dropped too.
        map = null;
        Arrays.fill(CUTS, null);
        releaseTextures();
    }
    
    public static void clear() {
        releaseTextures();
    }
    
    /**
     * Resets the change count, then checks whether any strike started within the last 24 game
     * ticks. Ice is repainted only while such a wave runs or ice is still lit, but rime is
     * repainted on every call. All texel changes go through state.put.
     */
    static void paint(Canvas canvas, FrostMap map, State state, long[] strikeTimes, long gameTime) {
        state.changed = 0;
        state.paints++;
        boolean waving = false;
        for (long start : strikeTimes) {
            if (start != RimeGiantBracerClientState.NONE && gameTime >= start
                    && gameTime - start <= 24L) {
                waving = true;
                break;
            }
        }
        Ice[] ice = map.ice();
        if (waving || state.iceLit) {
            boolean lit = false;
            for (int i = 0; i < ice.length; i++) {
                Ice spike = ice[i];
                float wave = 0;
                if (waving) {
                    for (long start : strikeTimes) {
                        if (start == RimeGiantBracerClientState.NONE) continue;
                        // Each spike waits delay(spike) ticks, then the wave travels along it at
                        // run(spike) ticks per unit of along. The strongest wave across all
                        // strikes wins.
                        float t = (gameTime - start) - RimeGiantBracerClientState.delay(spike.spike())
                                - spike.along() * RimeGiantBracerClientState.run(spike.spike());
                        wave = Math.max(wave, wave(t));
                    }
                }
                // A wave at or below 0.02 counts as dark and clears the texel.
                lit |= wave > 0.02F;
                state.put(canvas, i, spike.x(), spike.y(), wave > 0.02F ? cold(wave) : 0);
            }
            state.iceLit = lit;
        }
        Rime[] rime = map.rime();
        for (int i = 0; i < rime.length; i++) {
            Rime glint = rime[i];
            // floorMod keeps t within 0..period-1. For example, gameTime 1000, phase 50 and period
            // 200 give t = 50, which is past the six glint steps, so the texel is 0.
            int t = Math.floorMod(gameTime + glint.phase(), glint.period());
            state.put(canvas, ice.length + i, glint.x(), glint.y(),
                    t < GLINT.length ? glint(GLINT[t]) : 0);
        }
    }
    
    /**
     * A Gaussian crest around t = 0 plus a slowly decaying tail after it, zero outside -1.6..12.
     * At t = 0 the result is 1. At t = 3 the crest is about 0.0003 and the tail about 0.12, so the
     * tail wins.
     */
    private static float wave(float t) {
        if (t < -1.6F || t > 12.0F) return 0;
        float crest = (float) Math.exp(-(t * t) / 1.1D);
        float rise = t > 0 ? 0.28F * (float) Math.exp(-t / 3.5D) : 0;
        return Math.max(crest, rise);
    }
    
    /**
     * Clamps light to at most 1 and shifts the colour toward blue as light falls. At 0.5 the red,
     * green and blue channels are 83, 108 and 128, and at 1 all three are 255.
     */
    private static int cold(float light) {
        float b = Math.min(1.0F, light);
        return abgr(255.0F * b * (0.30F + 0.70F * b), 255.0F * b * (0.70F + 0.30F * b), 255.0F * b);
    }
    
    /**
     * Cool near-white scaled by light; at 1.0 the channels are 235, 248 and 255.
     */
    private static int glint(float light) {
        return abgr(235.0F * light, 248.0F * light, 255.0F * light);
    }
    
    private static FrostMap map() {
        if (map == null) map = load();
        return map;
    }
    
    /**
     * A missing resource or unreadable image yields EMPTY, so no overlay is drawn; the stream and
     * image are closed either way.
     */
    private static FrostMap load() {
        Optional<Resource> resource = Minecraft.m_91087_().m_91098_().m_213713_(MAP);
        if (resource.isEmpty()) return FrostMap.EMPTY;
        try (InputStream stream = resource.get().m_215507_();
                NativeImage image = NativeImage.m_85058_(stream)) {
            return FrostMap.read(image.m_84982_(), image.m_85084_(), image::m_84985_);
        } catch (IOException e) {
            MARRelicsMod.LOGGER.warn("Could not read the Rime Giant's Bracer's frost map", e);
            return FrostMap.EMPTY;
        }
    }
    
    /**
     * Mixes both coordinates so neighbouring texels get unrelated periods and phases. The result
     * depends only on x and y, so a reload gives the same schedule.
     */
    private static int hash(int x, int y) {
        int h = x * 73856093 ^ y * 19349663;
        h ^= h >>> 13;
        h *= 0x5bd1e995;
        return h ^ h >>> 15;
    }
    
    private static void releaseUnused() {
        FRAMES.values().removeIf(frame -> {
            if (clock - frame.lastUsed <= UNUSED_TICKS) return false;
            frame.release();
            return true;
        });
    }
    
    private static void releaseTextures() {
        for (Frame frame : FRAMES.values()) frame.release();
        FRAMES.clear();
    }
    
    /**
     * Packs the channels as ABGR with full alpha and red in the lowest byte, the same order read()
     * unpacks.
     */
    private static int abgr(float red, float green, float blue) {
        return 0xFF000000 | channel(blue) << 16 | channel(green) << 8 | channel(red);
    }
    
    /**
     * Rounds, then clamps to 0..255.
     */
    private static int channel(float light) {
        return Math.max(0, Math.min(255, Math.round(light)));
    }
}
