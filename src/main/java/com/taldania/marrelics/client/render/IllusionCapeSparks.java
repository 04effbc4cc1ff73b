package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.taldania.marrelics.MARRelicsMod;
import com.taldania.marrelics.client.IllusionCapeClientState;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Spark discharges that run across the Illusion Cape's cloth.
 *
 * <p>A spark map texture marks, per pixel, which source it belongs to (red channel) and the
 * step at which the front reaches it (blue channel). A discharge advances a front over those
 * steps and paints a fading tail behind it into a per-player dynamic texture, which the cloth
 * pass draws over the cape.
 */
@Mod.EventBusSubscriber(modid = "marrelics", value = Dist.CLIENT)
public final class IllusionCapeSparks {

    /**
     * Red picks the source: round(red / 20) - 1, so red 20 is source 0 and red 40 is source 1.
     * Blue picks the step: round(blue / 3), so blue 30 is step 10. A pixel whose step is below 1
     * or whose source is out of range is skipped.
     */
    private static final ResourceLocation MAP = new ResourceLocation("marrelics",
            "textures/entity/illusion_cape_cloth_sparks.png");

    /** Number of spark sources in the map; each is one bit of a source mask. */
    private static final int SOURCES = 2;

    /** Mask with every source set. */
    public static final int ALL = (1 << SOURCES) - 1;

    /** Divisor turning the blue channel of the map into a step. */
    private static final int STEP_SCALE = 3;

    /** Divisor turning the red channel of the map into a source index (plus one). */
    private static final int SOURCE_SCALE = 20;

    /** Steps the front advances per game tick. */
    private static final int SPEED = 4;

    /** Tail colours from the front backwards, in ABGR. */
    private static final int[] TAIL = {
            abgr(255, 250, 222), abgr(255, 250, 222),
            abgr(255, 214, 104), abgr(255, 214, 104),
            abgr(235, 146, 36), abgr(235, 146, 36),
            abgr(140, 72, 14), abgr(140, 72, 14),
    };

    /**
     * Rest between discharges is drawn uniformly from 70 to 170 ticks inclusive.
     */
    private static final int MIN_REST = 70;
    private static final int MAX_REST = 170;

    /**
     * At most this many spark textures exist at once. Players beyond them get no sparks until a
     * slot goes unused.
     */
    private static final int POOL = 8;

    /** A texture slot not drawn for longer than this many ticks may be handed to another player. */
    private static final int UNUSED_TICKS = 100;

    /** Players farther than this (squared) from the camera get no discharges. */
    private static final double RANGE_SQR = 40.0 * 40.0;

    /**
     * DISCHARGES and NEXT only hold players present in range on the last tick, since each tick
     * trims both maps.
     */
    private static final Map<UUID, Discharge> DISCHARGES = new HashMap<>();
    private static final Map<UUID, Long> NEXT = new HashMap<>();

    /**
     * BY_OWNER and SLOTS must agree: every mapped slot is in SLOTS and names that UUID as its
     * owner.
     */
    private static final Map<UUID, Slot> BY_OWNER = new HashMap<>();
    private static final List<Slot> SLOTS = new ArrayList<>();

    private static SparkMap map;
    /**
     * Counts client ticks, including paused ones, and is used only to age slot use. Discharge
     * timing uses game time.
     */
    private static long clock;

    /** Counter giving each discharge its own id, so a new discharge always repaints its texture. */
    private static int fired;

    private record Pixel(int x, int y, int step) {}

    private record SparkMap(int width, int height, List<List<Pixel>> sources, int[] reach) {
        static final SparkMap EMPTY = new SparkMap(0, 0, List.of(), new int[0]);

        boolean isEmpty() {
            return sources.stream().allMatch(List::isEmpty);
        }
    }

    private IllusionCapeSparks() {
    }

    /** A running discharge: its id, source mask, start game time and length in ticks. */
    private record Discharge(int id, int sources, long start, int ticks) {}

    private static final class Slot {
        final DynamicTexture texture;
        final ResourceLocation location;
        final RenderType renderType;
        final int width;
        final int height;

        UUID owner;
        /**
         * Long.MIN_VALUE never matches a real signature, so a new or reassigned slot always
         * repaints on first use.
         */
        long signature = Long.MIN_VALUE;
        long lastUsed;

        Slot(int id, int width, int height) {
            this.width = width;
            this.height = height;
            // Nearest filtering, no mipmaps.
            texture = new DynamicTexture(width, height, true);
            texture.m_117960_(false, false);
            location = new ResourceLocation("marrelics", "dynamic/illusion_cape_sparks/" + id);
            Minecraft.m_91087_().m_91097_().m_118495_(location, texture);
            renderType = IllusionCapeGlowRenderType.glow(location);
        }

        void release() {
            Minecraft.m_91087_().m_91097_().m_118513_(location);
        }
    }

    /**
     * The render type carrying this entity's current spark frame, or null when it has no
     * running discharge, the map is empty or no texture slot is free.
     */
    public static RenderType renderType(LivingEntity entity) {
        Discharge live = DISCHARGES.get(entity.m_20148_());
        if (live == null) return null;

        SparkMap art = map();
        if (art.isEmpty()) return null;

        Slot slot = slotFor(entity.m_20148_(), art);
        if (slot == null) return null;
        slot.lastUsed = clock;

        // The front position comes from the discharge's age in game ticks; the texture is only
        // repainted when the discharge or the front changes.
        long frame = entity.m_9236_().m_46467_() - live.start();
        // Example: 3 ticks in, the front is 3 * 4 + 1 = 13. Pixels at steps 6 to 13 are inside the
        // 8-long tail.
        int front = (int) frame * SPEED + 1;
        // The id goes above bit 16 and the front in the low bits. This assumes the front stays
        // below 65536, or the two parts would overlap.
        long signature = ((long) live.id() << 16) | front;
        if (slot.signature != signature) {
            NativeImage pixels = slot.texture.m_117991_();
            // If the image cannot be read, the signature is left unchanged, so the repaint is
            // retried on the next call.
            if (pixels == null) return null;
            paint(pixels, art, live.sources(), front);
            slot.texture.m_117985_();
            slot.signature = signature;
        }

        return slot.renderType;
    }

    /** Every texel any spark source covers, or null when the map is empty. */
    public static LitModel.Texels texels() {
        SparkMap art = map();
        if (art.isEmpty()) return null;
        LitModel.Texels texels = new LitModel.Texels(art.width(), art.height());
        for (List<Pixel> source : art.sources()) {
            for (Pixel texel : source) texels.set(texel.x(), texel.y());
        }
        return texels;
    }

    /**
     * Starts a discharge for the given player on the requested sources, keeping only those
     * that have pixels in the map, and schedules the next one after it ends plus a rest.
     */
    public static void fire(UUID owner, int sources) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) return;

        SparkMap art = map();
        int readable = 0;
        int farthest = 0;
        for (int source = 0; source < art.sources().size(); source++) {
            if ((sources & (1 << source)) == 0) continue;
            if (art.sources().get(source).isEmpty()) continue;
            readable |= 1 << source;
            farthest = Math.max(farthest, art.reach()[source]);
        }
        // Nothing that can be shown: no discharge and no rescheduling.
        if (readable == 0) return;

        long now = level.m_46467_();
        // Example: a farthest step of 40 gives (40 + 8) / 4 + 1 = 13 ticks, long enough for the
        // tail's end to pass the last pixel.
        int span = (farthest + TAIL.length) / SPEED + 1;
        DISCHARGES.put(owner, new Discharge(++fired, readable, now, span));
        // The next discharge is due after this one ends plus a rest.
        NEXT.put(owner, now + span + rest(level.f_46441_));
    }

    // === LIFECYCLE ==============================================================

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        clock += 1;

        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            clear();
            return;
        }
        // While paused, nothing ages or fires, but the clock above still advances.
        if (minecraft.m_91104_()) return;

        long now = level.m_46467_();
        Vec3 eye = minecraft.f_91063_.m_109153_().m_90583_();

        Set<UUID> present = new HashSet<>();
        for (AbstractClientPlayer player : level.m_6907_()) {
            UUID id = player.m_20148_();
            if (!IllusionCapeVisuals.shows(player)) continue;
            if (player.m_20238_(eye) > RANGE_SQR) continue;
            present.add(id);

            Discharge live = DISCHARGES.get(id);
            // The discharge has run out when more than its length in ticks has passed since it
            // started.
            if (live != null && now - live.start() > live.ticks()) {
                // The discharge has run its course.
                DISCHARGES.remove(id);
                live = null;
                IllusionCapeClientState.shed(player, ALL);
            }

            Long delay = NEXT.get(id);
            // A player seen for the first time only gets a first rest scheduled and does not fire
            // yet.
            if (delay == null) {
                NEXT.put(id, now + rest(level.f_46441_));
                continue;
            }
            // No new discharge starts while one is running, or before the scheduled time.
            if (live != null || now < delay) continue;

            // About a third of the time every source fires; otherwise one at random.
            boolean all = level.f_46441_.m_188501_() < 0.35f;
            // 1 << nextInt(2) picks source bit 1 or 2.
            fire(id, all ? ALL : 1 << level.f_46441_.m_188503_(SOURCES));
        }

        // Players who left, went out of range or stopped showing the cape lose their discharge and
        // schedule. Their texture slot is reclaimed later by the idle-time rule.
        DISCHARGES.keySet().retainAll(present);
        NEXT.keySet().retainAll(present);
    }

    /** Drops the cached map and the textures painted from it, so they are rebuilt on next use. */
    public static void reload() {
        map = null;
        releaseTextures();
    }

    public static void clear() {
        DISCHARGES.clear();
        NEXT.clear();
        releaseTextures();
    }

    private static int rest(RandomSource random) {
        return MIN_REST + random.m_188503_(MAX_REST - MIN_REST + 1);
    }

    /** Clears the image and paints the tail behind the front for every selected source. */
    private static void paint(NativeImage pixels, SparkMap art, int sources, int front) {
        // Clears the whole image to transparent, so pixels from the previous frame do not linger.
        pixels.m_84997_(0, 0, pixels.m_84982_(), pixels.m_85084_(), 0);
        for (int source = 0; source < art.sources().size(); source++) {
            if ((sources & (1 << source)) == 0) continue;
            for (Pixel texel : art.sources().get(source)) {
                int age = front - texel.step();
                // Pixels ahead of the front (negative age) or past the tail's end stay
                // transparent.
                if (age < 0 || age >= TAIL.length) continue;
                pixels.m_84988_(texel.x(), texel.y(), TAIL[age]);
            }
        }
    }

    private static Slot slotFor(UUID owner, SparkMap art) {
        Slot owned = BY_OWNER.get(owner);
        if (owned != null) return owned;

        for (Slot slot : SLOTS) {
            // A slot drawn recently is still in use by its owner and is not taken over.
            if (slot.owner == null || clock - slot.lastUsed > UNUSED_TICKS) {
                if (slot.owner != null) BY_OWNER.remove(slot.owner);
                slot.owner = owner;
                slot.signature = Long.MIN_VALUE;
                BY_OWNER.put(owner, slot);
                return slot;
            }
        }

        // Returns null once the pool is full and every slot is busy. The caller then draws no
        // sparks.
        if (SLOTS.size() >= POOL) return null;

        // The slot id is its index, which keeps each texture location unique until all slots are
        // released.
        Slot fresh = new Slot(SLOTS.size(), art.width(), art.height());
        fresh.owner = owner;
        SLOTS.add(fresh);
        BY_OWNER.put(owner, fresh);
        return fresh;
    }

    // === ASSETS =================================================================

    private static SparkMap map() {
        if (map == null) map = load();
        return map;
    }

    private static SparkMap load() {
        Optional<Resource> resource = Minecraft.m_91087_().m_91098_().m_213713_(MAP);
        // A missing resource yields the empty map. It is still cached, so the lookup is not
        // repeated until reload.
        if (resource.isEmpty()) return SparkMap.EMPTY;

        try (InputStream stream = resource.get().m_215507_();
             NativeImage source = NativeImage.m_85058_(stream)) {
            List<List<Pixel>> strips = new ArrayList<>();
            for (int i = 0; i < SOURCES; i++) strips.add(new ArrayList<>());
            int[] reach = new int[SOURCES];

            for (int y = 0; y < source.m_85084_(); y++) {
                for (int x = 0; x < source.m_84982_(); x++) {
                    int pixel = source.m_84985_(x, y);
                    int step = Math.round(((pixel >>> 16) & 0xFF) / (float) STEP_SCALE);
                    int which = Math.round((pixel & 0xFF) / (float) SOURCE_SCALE) - 1;
                    if (step < 1 || which < 0 || which >= SOURCES) continue;
                    strips.get(which).add(new Pixel(x, y, step));
                    reach[which] = Math.max(reach[which], step);
                }
            }
            return new SparkMap(source.m_84982_(), source.m_85084_(), strips, reach);
        } catch (IOException ex) {
            MARRelicsMod.LOGGER.warn("Could not read the Illusion Cape's spark map", ex);
            return SparkMap.EMPTY;
        }
    }

    private static void releaseTextures() {
        // Unregisters each texture from the texture manager before the slots are forgotten. Owners
        // then get new slots on their next use.
        for (Slot slot : SLOTS) slot.release();
        SLOTS.clear();
        BY_OWNER.clear();
    }

    private static int abgr(int red, int green, int blue) {
        // The image pixels are ABGR, so red sits in the low byte. Full alpha is always set.
        return 0xFF000000 | (blue << 16) | (green << 8) | red;
    }
}
