/*
 * Runs timed spark discharges over the armlet's stones for each player and paints them into a
 * dynamic texture kept per wearer. The client tick handler counts ticks and gives each fully
 * glowing player a random rest. It then starts a discharge on one or two stones and throws a few
 * particles from where the orb was last drawn. Each frame the renderer asks renderType for the
 * wearer's texture, which is repainted only when the discharge or its front step changes. texels
 * gives the stone pixels that shape the spark model. The spark map is read lazily and cached, and
 * reload and clear drop the cached map or textures.
 */
package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.taldania.marrelics.MARRelicsMod;
import com.taldania.marrelics.client.ArmletClientState;
import com.taldania.marrelics.registry.ModParticles;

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
 * Spark discharges running across the armlet's stones. The paths come from
 * the spark map: in each pixel the red channel gives the step along the path
 * and the blue channel the stone it belongs to. A discharge paints a short
 * coloured tail that moves one step per tick.
 */
@Mod.EventBusSubscriber(modid = "marrelics", value = Dist.CLIENT)
public final class ArmletSparks {

    private static final ResourceLocation MAP =
            new ResourceLocation("marrelics", "textures/entity/armlet_of_pain_sparks.png");

    /**
     * Only blue values that round to stones 1 through 3 are kept. This count also sizes the reach
     * array.
     */
    private static final int STONES = 3;

    /** Colours of the spark's tail, from its head backwards, as ABGR. */
    private static final int[] TAIL = {
            abgr(0xFF, 0xE4, 0xF6),   // the head
            abgr(0xFF, 0x60, 0xBC),
            abgr(0xB2, 0x18, 0x70),
    };

    // --- the clocks -------------------------------------------------------

    private static final int MIN_REST = 24;   // at most once every 1.2 s
    /**
     * A rest falls between 24 and 70 ticks, both ends included.
     */
    private static final int MAX_REST = 70;
    /** How long an unused texture is kept before it is released. */
    private static final long UNUSED_TICKS = 100;
    /** Beyond this squared distance from the camera no spark particles are spawned. */
    private static final double BURST_RANGE_SQR = 32 * 32;

    // --- state ------------------------------------------------------------

    private static final Map<UUID, Discharge> DISCHARGES = new HashMap<>();
    /**
     * Holds the game time at which each player's next discharge may start. A missing entry means
     * the player is new here or lost full glow, so a fresh rest is drawn.
     */
    private static final Map<UUID, Long> NEXT = new HashMap<>();
    /**
     * Textures outlive their discharges. They are freed only by releaseUnused, reload or clear,
     * and not by the pruning at the end of each tick.
     */
    private static final Map<UUID, Entry> TEXTURES = new HashMap<>();

    /**
     * Stays null until first use. A missing or unreadable map is cached as EMPTY until reload.
     */
    private static SparkMap map;
    /**
     * Counts every end-of-tick, paused ones included, unlike game time. It is used only to age
     * textures.
     */
    private static long clock;
    /**
     * Increases with every discharge, so two discharges at the same front step still give
     * different signatures.
     */
    private static int fired;

    /**
     * There is one per wearer, sized to the map as it was when the entry was made.
     */
    private static final class Entry {
        final DynamicTexture texture;
        final ResourceLocation location;
        final RenderType renderType;
        final int width;
        final int height;
        long signature = Long.MIN_VALUE;
        long lastUsed;

        Entry(UUID owner, int width, int height) {
            this.width = width;
            this.height = height;
            texture = new DynamicTexture(width, height, true);
            // nearest filtering, no mipmaps
            texture.m_117960_(false, false);
            // The owner's UUID in the path gives each wearer a texture of their own.
            location = new ResourceLocation(
                    "marrelics", "dynamic/armlet_sparks/" + owner);
            // release undoes this registration through the same location, so an entry must be
            // released before it is dropped.
            Minecraft.m_91087_().m_91097_().m_118495_(location, texture);
            renderType = RenderType.m_110488_(location);
        }

        void release() {
            Minecraft.m_91087_().m_91097_().m_118513_(location);
        }
    }

    /**
     * stones is a bitmask of the firing stones, start is a game time, and length counts ticks
     * including the tail.
     */
    private record Discharge(int id, int stones, long start, int length) {
    }

    private ArmletSparks() {
    }

    // --- consumers --------------------------------------------------------

    /**
     * The spark texture of this wearer for the current tick, or null when no
     * discharge is running. It is repainted only when the discharge or the
     * position of its front changes.
     */
    public static RenderType renderType(LivingEntity entity) {
        Discharge discharge = DISCHARGES.get(entity.m_20148_());
        if (discharge == null) return null;
        SparkMap sparks = map();
        if (sparks.isEmpty()) return null;

        Entry entry = TEXTURES.get(entity.m_20148_());
        // A reload can change the map's size, and then the old texture cannot hold it.
        if (entry == null || entry.width != sparks.width() || entry.height != sparks.height()) {
            if (entry != null) entry.release();
            entry = new Entry(entity.m_20148_(), sparks.width(), sparks.height());
            TEXTURES.put(entity.m_20148_(), entry);
        }
        entry.lastUsed = clock;

        // Ticks since the discharge began: started at game time 100 and drawn at 103, front is 3
        // and the painted age is 4.
        int front = (int) (entity.m_9236_().m_46467_() - discharge.start());
        // The id sits above bit 16 and the age below it. For id 5 and front 3 this gives 5 << 16 |
        // 4 = 327684.
        long signature = (long) discharge.id() << 16 | front + 1;
        if (entry.signature != signature) {
            // The age is front + 1, so pixels of step 1 already show the head colour on the first
            // tick.
            paint(entry.texture.m_117991_(), sparks, discharge.stones(), front + 1);
            entry.texture.m_117985_();
            entry.signature = signature;
        }
        return entry.renderType;
    }

    /** Every texel covered by any stone of the spark map, or null when the map is empty. */
    public static LitModel.Texels texels() {
        SparkMap sparks = map();
        if (sparks.isEmpty()) return null;
        // The union of all stones, sized to the map so that texel positions match the texture.
        LitModel.Texels texels = new LitModel.Texels(sparks.width(), sparks.height());
        for (List<Pixel> stone : sparks.stones())
            for (Pixel pixel : stone)
                texels.set(pixel.x(), pixel.y());
        return texels;
    }

    // --- the clock --------------------------------------------------------

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so the clock advances once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        clock++;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            // Without a level, all schedules and textures go away.
            clear();
            return;
        }
        // Textures are aged every 20 clock ticks, even while paused.
        if (clock % 20 == 0) releaseUnused();
        // nothing advances while the game is paused
        if (minecraft.m_91104_()) return;

        long now = level.m_46467_();
        Set<UUID> present = new HashSet<>();
        for (AbstractClientPlayer player : level.m_6907_()) {
            UUID owner = player.m_20148_();
            present.add(owner);
            if (ArmletClientState.glow(player, 0F) < 1F) {
                // no discharges without full glow; the next one starts afresh
                DISCHARGES.remove(owner);
                NEXT.remove(owner);
                continue;
            }

            Discharge discharge = DISCHARGES.get(owner);
            // Runs while the elapsed ticks are at most length: length 9 started at 100 is removed
            // at game time 110.
            if (discharge != null && now - discharge.start() > discharge.length()) {
                DISCHARGES.remove(owner);
                discharge = null;
            }

            Long next = NEXT.get(owner);
            if (next == null) {
                // first seen: wait a rest before the first discharge
                NEXT.put(owner, now + rest(level.f_46441_));
                continue;
            }
            // At most one discharge runs per player, and none starts before its scheduled time.
            if (discharge != null || now < next) continue;

            discharge = fire(level.f_46441_, now);
            // There is no stone to fire, and NEXT stays in the past, so the next tick tries again.
            if (discharge == null) continue;
            DISCHARGES.put(owner, discharge);
            // The rest is counted from the end of the discharge, not from its start.
            NEXT.put(owner, now + discharge.length() + rest(level.f_46441_));
            burst(minecraft, level, player);
        }
        // Players who left the level lose their schedule. Their textures age out separately.
        DISCHARGES.keySet().retainAll(present);
        NEXT.keySet().retainAll(present);
    }

    // --- reload -----------------------------------------------------------

    public static void reload() {
        map = null;
        // the new map may differ, so the textures are built again
        releaseTextures();
    }

    public static void clear() {
        DISCHARGES.clear();
        NEXT.clear();
        releaseTextures();
    }

    // --- mechanics --------------------------------------------------------

    private static Discharge fire(RandomSource random, long now) {
        SparkMap sparks = map();
        List<Integer> candidates = new ArrayList<>();
        for (int stone = 0; stone < sparks.stones().size(); stone++)
            if (!sparks.stones().get(stone).isEmpty()) candidates.add(stone);
        if (candidates.isEmpty()) return null;

        // Removing the chosen stone ensures that a second stone is a different one.
        int stones = 1 << candidates.remove(random.m_188503_(candidates.size()));
        // Only one bit is set here, so the trailing zero count is that stone's index.
        int length = sparks.reach()[Integer.numberOfTrailingZeros(stones)];
        // now and then a second stone joins in
        if (!candidates.isEmpty() && random.m_188501_() < 0.30F) {
            int second = candidates.get(random.m_188503_(candidates.size()));
            stones |= 1 << second;
            length = Math.max(length, sparks.reach()[second]);
        }
        // The extra ticks let the tail run past the last step. With reach 6 the length is 9.
        return new Discharge(++fired, stones, now, length + TAIL.length);
    }

    private static int rest(RandomSource random) {
        return MIN_REST + random.m_188503_(MAX_REST - MIN_REST + 1);
    }

    private static void burst(Minecraft minecraft, ClientLevel level, AbstractClientPlayer player) {
        // no burst for the local player in first person
        if (player == minecraft.f_91074_
                && minecraft.f_91066_.m_92176_().m_90612_()) return;
        Vec3 at = ArmletOfPainVisuals.lastSeen(player.m_20148_(), level.m_46467_());
        // The squared distance is compared with 1024, which is 32 blocks. It also returns when no
        // sighting is at most two ticks old.
        if (at == null || at.m_82557_(minecraft.f_91063_.m_109153_().m_90583_()) > BURST_RANGE_SQR) return;
        RandomSource random = level.f_46441_;
        // Four particles drift up at up to 0.08 and sideways at up to ±0.06 on each horizontal
        // axis.
        for (int i = 0; i < 4; i++) {
            level.m_7106_(ModParticles.ARMLET_SPARK.get(),
                    at.f_82479_, at.f_82480_, at.f_82481_,
                    (random.m_188500_() - 0.5) * 0.12,
                    random.m_188500_() * 0.08,
                    (random.m_188500_() - 0.5) * 0.12);
        }
    }

    // --- paint ------------------------------------------------------------

    /** Clears the texture and paints the tail on the pixels of each firing stone. */
    private static void paint(NativeImage image, SparkMap sparks, int stones, int age) {
        // Zero fills the whole image, so pixels outside the tail stay see-through.
        image.m_84997_(0, 0, image.m_84982_(), image.m_85084_(), 0);
        for (int stone = 0; stone < sparks.stones().size(); stone++) {
            if ((stones & 1 << stone) == 0) continue;
            for (Pixel pixel : sparks.stones().get(stone)) {
                // The tail index is age minus step. At age 5 a step-4 pixel gets index 1, the
                // second colour, and steps above the age are not lit yet.
                int tail = age - pixel.step();
                if (tail < 0 || tail >= TAIL.length) continue;
                image.m_84988_(pixel.x(), pixel.y(), TAIL[tail]);
            }
        }
    }

    // --- the map ----------------------------------------------------------

    private static SparkMap map() {
        if (map == null) map = load();
        return map;
    }

    private static SparkMap load() {
        Optional<Resource> resource = Minecraft.m_91087_().m_91098_().m_213713_(MAP);
        if (resource.isEmpty()) return SparkMap.EMPTY;
        try (InputStream stream = resource.get().m_215507_(); NativeImage image = NativeImage.m_85058_(stream)) {
            List<List<Pixel>> stones = new ArrayList<>();
            for (int stone = 0; stone < STONES; stone++) stones.add(new ArrayList<>());
            int[] reach = new int[STONES];
            for (int y = 0; y < image.m_85084_(); y++)
                for (int x = 0; x < image.m_84982_(); x++) {
                    // ABGR: the red channel is the step, the blue one the stone
                    int pixel = image.m_84985_(x, y);
                    // A red value of 40 rounds to step 2. Values under 10 round to 0 and are
                    // skipped.
                    int step = Math.round((pixel & 0xFF) / 20F);
                    // A blue value of 20 becomes stone 0 and 60 becomes stone 2. A value of 80
                    // gives 3 and is skipped.
                    int stone = Math.round((pixel >>> 16 & 0xFF) / 20F) - 1;
                    if (step < 1 || stone < 0 || stone >= STONES) continue;
                    stones.get(stone).add(new Pixel(x, y, step));
                    // The highest step of each stone sets how long its discharge lasts.
                    reach[stone] = Math.max(reach[stone], step);
                }
            return new SparkMap(image.m_84982_(), image.m_85084_(), stones, reach);
        } catch (IOException e) {
            // The failure is logged once and EMPTY is cached, so nothing more is tried until
            // reload.
            MARRelicsMod.LOGGER.warn("Could not read the Armlet of Pain's spark map", e);
            return SparkMap.EMPTY;
        }
    }

    // --- the memory -------------------------------------------------------

    private static void releaseUnused() {
        TEXTURES.values().removeIf(entry -> {
            // An entry survives if it was used within the last 100 clock ticks.
            if (clock - entry.lastUsed <= UNUSED_TICKS) return false;
            entry.release();
            return true;
        });
    }

    private static void releaseTextures() {
        for (Entry entry : TEXTURES.values()) entry.release();
        TEXTURES.clear();
    }

    private static int abgr(int red, int green, int blue) {
        // Alpha is always full, and red sits in the lowest byte, as the image stores it.
        return 0xFF << 24 | blue << 16 | green << 8 | red;
    }

    private record Pixel(int x, int y, int step) {}

    private record SparkMap(int width, int height, List<List<Pixel>> stones, int[] reach) {

        /**
         * With no stone lists, isEmpty is true, so no texture or model is made.
         */
        static final SparkMap EMPTY = new SparkMap(0, 0, List.of(), new int[0]);

        boolean isEmpty() {
            // A map that loaded but has no pixels matching a stone also counts as empty.
            return stones.stream().allMatch(List::isEmpty);
        }
    }
}
