package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.taldania.marrelics.MARRelicsMod;
import com.taldania.marrelics.client.DemonicCrownClientState;
import com.taldania.marrelics.client.ScorchedEarthClientState;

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
 * Fire pulses that crawl over the Demonic Crown's texture.
 *
 * <p>A fire map texture gives every texel a step: how many steps the fire needs to reach it. Each
 * pulse has a front that advances with game time; texels the front has just passed are painted
 * with the pulse's tail colours into a per-player dynamic texture, everything else stays clear.
 * When the front reaches a crown tip marked in the map, the client state is told about it.
 */
@Mod.EventBusSubscriber(modid = "marrelics", value = Dist.CLIENT)
public final class DemonicCrownFire {
    private static final ResourceLocation MAP = new ResourceLocation("marrelics", "textures/entity/demonic_crown_fire.png");

    private static final int SOURCES = 2;
    private static final int STEP_SCALE = 10;
    private static final int CHANNEL_SCALE = 20;
    private static final int SOURCE_SCALE = 20;

    // The flame runs hot at the front and cools towards the end of its tail.
    private static final int[] TAIL = {
            abgr(255, 244, 214),
            abgr(255, 196, 92),
            abgr(255, 122, 30),
            abgr(214, 52, 12),
            abgr(112, 18, 6)
    };

    // A longer and brighter tail of the same colours.
    private static final int[] SENTENCE_TAIL = {
            abgr(255, 255, 240),
            abgr(255, 236, 170),
            abgr(255, 180, 70),
            abgr(255, 110, 26),
            abgr(226, 50, 12),
            abgr(150, 24, 8),
            abgr(84, 12, 4)
    };

    /** Most texture slots kept at once; idle slots are handed to other players. */
    private static final int POOL = 8;
    private static final int UNUSED_TICKS = 100;
    private static final double RANGE_SQR = 48.0 * 48.0;

    public enum Kind {
        /** The quiet burn with long rests between pulses. */
        SMOULDER(1, TAIL, 100, 220),
        /** Pulses following each other after only a few ticks. */
        BLAZE(1, TAIL, 3, 10),
        /** A faster pulse with the longer, brighter tail. */
        SENTENCE(2, SENTENCE_TAIL, 100, 220);

        final int speed;
        final int[] tail;
        final int minRest;
        final int maxRest;

        Kind(int speed, int[] tail, int minRest, int maxRest) {
            this.speed = speed;
            this.tail = tail;
            this.minRest = minRest;
            this.maxRest = maxRest;
        }
    }

    private record Texel(int x, int y, int step) {
    }

    /**
     * reach[s] is the furthest step of source s; tips[c] is the furthest step of the texels marked
     * for crown tip c.
     */
    private record FireMap(int width, int height, List<List<Texel>> sources, int[] reach, int[] tips) {
        static final FireMap EMPTY = new FireMap(0, 0, List.of(), new int[0], new int[0]);

        boolean isEmpty() {
            return sources.stream().allMatch(List::isEmpty);
        }
    }

    private static final class Pulse {
        final int id;
        final Kind kind;
        final long start;
        final int ticks;
        int reached;

        Pulse(int id, Kind kind, long start, int ticks) {
            this.id = id;
            this.kind = kind;
            this.start = start;
            this.ticks = ticks;
        }
    }

    private static final class Slot {
        final DynamicTexture texture;
        final ResourceLocation location;
        final RenderType renderType;
        final int width;
        final int height;

        UUID owner;
        long signature = Long.MIN_VALUE;
        long lastUsed;

        Slot(int index, int width, int height) {
            this.width = width;
            this.height = height;
            texture = new DynamicTexture(width, height, true);
            texture.m_117960_(false, false);
            location = new ResourceLocation("marrelics", "dynamic/demonic_crown_fire/" + index);
            Minecraft.m_91087_().m_91097_().m_118495_(location, texture);
            renderType = IllusionCapeGlowRenderType.glow(location);
        }

        void release() {
            Minecraft.m_91087_().m_91097_().m_118513_(location);
        }
    }

    private static final Map<UUID, Pulse> PULSES = new HashMap<>();
    private static final Map<UUID, Long> NEXT = new HashMap<>();

    private static final Map<UUID, Slot> BY_OWNER = new HashMap<>();
    private static final List<Slot> SLOTS = new ArrayList<>();

    private static FireMap map;
    private static long clock;
    private static int fired;

    private DemonicCrownFire() {
    }

    /** null when no pulse is running or there is nothing to draw it with. */
    public static RenderType renderType(LivingEntity entity) {
        Pulse pulse = PULSES.get(entity.m_20148_());
        if (pulse == null) return null;

        FireMap fire = map();
        if (fire.isEmpty()) return null;

        Slot slot = slotFor(entity.m_20148_(), fire);
        if (slot == null) return null;
        slot.lastUsed = clock;

        int front = front(pulse, entity.m_9236_().m_46467_());
        // The pulse id sits above the front in the upper bits, so a new pulse always repaints even
        // at the same front; the front is assumed to stay below 65536.
        long signature = ((long) pulse.id << 16) | front;
        // The texture is repainted only when the pulse or its front has changed since the last
        // paint, so several frames within one tick reuse the same image.
        if (slot.signature != signature) {
            NativeImage pixels = slot.texture.m_117991_();
            // Without pixels nothing is painted, and the signature stays unchanged so the paint is
            // tried again on the next call.
            if (pixels == null) return null;

            paint(pixels, fire, pulse.kind.tail, front);
            slot.texture.m_117985_();
            slot.signature = signature;
        }
        return slot.renderType;
    }

    /** The texels the fire map covers; null when the map is empty. */
    public static LitModel.Texels texels() {
        FireMap fire = map();
        if (fire.isEmpty()) return null;

        LitModel.Texels texels = new LitModel.Texels(fire.width(), fire.height());
        for (List<Texel> source : fire.sources())
            for (Texel texel : source)
                texels.set(texel.x(), texel.y());
        return texels;
    }

    public static void fire(UUID id, Kind kind) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;

        FireMap fire = map();
        if (fire.isEmpty()) return;

        int reach = 0;
        for (int far : fire.reach()) reach = Math.max(reach, far);

        long now = minecraft.f_91073_.m_46467_();
        // A pulse lasts until its front has carried the whole tail past the furthest step. For
        // example, reach 40 with a tail of 5 at speed 1 gives 46 ticks, and at speed 2 with a tail
        // of 7 it gives 24.
        int ticks = (reach + kind.tail.length) / kind.speed + 1;
        PULSES.put(id, new Pulse(++fired, kind, now, ticks));
        // The next pulse is due only after this one has finished and a random rest has passed,
        // counted from the start.
        NEXT.put(id, now + ticks + rest(kind, minecraft.f_91073_.f_46441_));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // The clock counts client ticks even while paused, so slots keep ageing towards reuse.
        if (event.phase != TickEvent.Phase.END) return;
        clock++;

        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            clear();
            return;
        }

        // Nothing advances while the game is paused.
        if (minecraft.m_91104_()) return;

        long now = level.m_46467_();
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        FireMap fire = map();
        Set<UUID> present = new HashSet<>();

        for (AbstractClientPlayer player : level.m_6907_()) {
            UUID id = player.m_20148_();
            if (!DemonicCrownVisuals.shows(player) || player.m_20238_(camera) > RANGE_SQR) continue;
            present.add(id);

            Pulse pulse = PULSES.get(id);
            if (pulse != null) {
                int front = front(pulse, now);
                // Each tip is reported at most once per pulse, which the bit mask in reached
                // guarantees; a tip whose step is 0 is absent from the map and is skipped.
                for (int tipIndex = 0; tipIndex < fire.tips().length; tipIndex++) {
                    int tip = fire.tips()[tipIndex];
                    if (tip <= 0 || front < tip || (pulse.reached & (1 << tipIndex)) != 0) continue;
                    pulse.reached |= 1 << tipIndex;
                    DemonicCrownClientState.onPointReached(player, tipIndex);
                }

                // Once its tail has passed, the pulse is over.
                if (now - pulse.start > pulse.ticks) {
                    PULSES.remove(id);
                    pulse = null;
                }
            }

            // An active scorched-earth field that is not burning out makes the fire blaze.
            ScorchedEarthClientState.Field field = ScorchedEarthClientState.field(player.m_19879_());
            Kind kind = field != null && !field.burningOut() ? Kind.BLAZE : Kind.SMOULDER;

            Long next = NEXT.get(id);
            // A player seen for the first time gets a schedule but no pulse on that tick.
            if (next == null) {
                // A newly seen player waits a full rest before the first pulse.
                NEXT.put(id, now + rest(kind, level.f_46441_));
                continue;
            }
            // A wait longer than the current kind's longest rest is cut short, so a switch from a
            // smouldering to a blazing fire fires at once instead of waiting out the long rest.
            if (pulse == null && (now >= next || next - now > kind.maxRest)) fire(id, kind);
        }

        // Players who are out of range, hidden or gone lose their pulse and schedule, so when they
        // come back they start again with a full rest.
        PULSES.keySet().retainAll(present);
        NEXT.keySet().retainAll(present);
    }

    public static void reload() {
        // Setting the map to null makes the next use read the map again, and the textures are
        // released because their size came from the old map.
        map = null;
        releaseTextures();
    }

    public static void clear() {
        PULSES.clear();
        NEXT.clear();
        releaseTextures();
    }

    /** The step the pulse's front has reached: ticks since it started times its speed, plus one. */
    private static int front(Pulse pulse, long gameTime) {
        // The front starts at step 1 in the tick the pulse starts, because steps in the map begin
        // at 1. For example, 3 ticks in at speed 2 gives a front of 7.
        return (int) Math.max(0L, gameTime - pulse.start) * pulse.kind.speed + 1;
    }

    private static int rest(Kind kind, RandomSource random) {
        // The bound is inclusive, so a SMOULDER rest falls anywhere from 100 to 220 ticks.
        return kind.minRest + random.m_188503_(kind.maxRest - kind.minRest + 1);
    }

    /** Clears the image and colours each texel by how many steps the front is past it. */
    private static void paint(NativeImage image, FireMap fire, int[] tail, int front) {
        image.m_84997_(0, 0, image.m_84982_(), image.m_85084_(), 0);

        for (List<Texel> source : fire.sources()) {
            for (Texel texel : source) {
                // An age of 0 is the hottest, newest colour and the last tail entry is the
                // coolest; texels the front has not reached, or has passed by a full tail length,
                // stay clear.
                int age = front - texel.step();
                if (age >= 0 && age < tail.length) image.m_84988_(texel.x(), texel.y(), tail[age]);
            }
        }
    }

    private static Slot slotFor(UUID owner, FireMap fire) {
        Slot slot = BY_OWNER.get(owner);
        if (slot != null) return slot;

        for (Slot candidate : SLOTS) {
            // A slot can be taken only if it has no owner or has gone unused for more than
            // UNUSED_TICKS; its previous owner then loses it and will look for a slot again.
            if (candidate.owner != null && clock - candidate.lastUsed <= UNUSED_TICKS) continue;
            if (candidate.owner != null) BY_OWNER.remove(candidate.owner);
            candidate.owner = owner;
            // Resetting the signature forces a repaint, so the new owner never sees the previous
            // owner's picture.
            candidate.signature = Long.MIN_VALUE;
            BY_OWNER.put(owner, candidate);
            return candidate;
        }
        // With every slot busy and the pool full, this player is drawn without fire for now.
        if (SLOTS.size() >= POOL) return null;

        // The slot index gives each texture its own resource location.
        slot = new Slot(SLOTS.size(), fire.width(), fire.height());
        slot.owner = owner;
        SLOTS.add(slot);
        BY_OWNER.put(owner, slot);
        return slot;
    }

    private static FireMap map() {
        if (map == null) map = load();
        return map;
    }

    private static FireMap load() {
        Optional<Resource> resource = Minecraft.m_91087_().m_91098_().m_213713_(MAP);
        if (resource.isEmpty()) return FireMap.EMPTY;

        try (InputStream stream = resource.get().m_215507_(); NativeImage image = NativeImage.m_85058_(stream)) {
            List<List<Texel>> sources = new ArrayList<>();
            for (int source = 0; source < SOURCES; source++) sources.add(new ArrayList<>());
            int[] reach = new int[SOURCES];
            int[] tips = new int[5];

            for (int y = 0; y < image.m_85084_(); y++) {
                for (int x = 0; x < image.m_84982_(); x++) {
                    int pixel = image.m_84985_(x, y);
                    // Texels that are fully transparent carry no fire.
                    if ((pixel >>> 24) == 0) continue;

                    // The pixel is read as ABGR, so the lowest byte is red, which holds the step
                    // times STEP_SCALE; for example, red 30 gives step 3. Green holds the tip
                    // channel times 20, and blue holds the source number plus 1, times 20.
                    int step = Math.round((pixel & 0xFF) / (float) STEP_SCALE);
                    int channel = Math.round(((pixel >>> 8) & 0xFF) / (float) CHANNEL_SCALE);
                    int source = Math.round(((pixel >>> 16) & 0xFF) / (float) SOURCE_SCALE) - 1;
                    // Step 0 and out-of-range sources are dropped, so every stored texel has step
                    // 1 or more.
                    if (step < 1 || source < 0 || source >= SOURCES) continue;

                    sources.get(source).add(new Texel(x, y, step));
                    reach[source] = Math.max(reach[source], step);
                    // Channels 1 to 5 mark tips 0 to 4, and each tip records the furthest step
                    // among its texels.
                    if (channel >= 1 && channel <= tips.length) tips[channel - 1] = Math.max(tips[channel - 1], step);
                }
            }
            return new FireMap(image.m_84982_(), image.m_85084_(), sources, reach, tips);
        } catch (IOException e) {
            MARRelicsMod.LOGGER.warn("Could not read the Demonic Crown's fire map", e);
            return FireMap.EMPTY;
        }
    }

    private static void releaseTextures() {
        for (Slot slot : SLOTS) slot.release();
        SLOTS.clear();
        BY_OWNER.clear();
    }

    private static int abgr(int red, int green, int blue) {
        // NativeImage pixels are ABGR, with red in the lowest byte and full alpha.
        return 0xFF000000 | (blue << 16) | (green << 8) | red;
    }
}
