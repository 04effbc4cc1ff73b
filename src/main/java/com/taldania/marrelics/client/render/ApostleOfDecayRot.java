package com.taldania.marrelics.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.taldania.marrelics.MARRelicsMod;
import com.taldania.marrelics.client.ApostleOfDecayClientState;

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
 * Paints the Apostle of Decay's rot across the wearer's skin.
 *
 * <p>Every opaque texel of the rot map stores the step the rot front reaches
 * it on (red, {@link #STEP_SCALE} units per step), the channel it belongs to
 * (green) and its source (blue). A pulse reveals the texels in step order into
 * a per-player dynamic texture, and the tick handler reports each channel once
 * the front has reached its end.
 */
@Mod.EventBusSubscriber(modid = "marrelics", value = Dist.CLIENT)
public final class ApostleOfDecayRot {
    private static final ResourceLocation MAP = new ResourceLocation("marrelics",
            "textures/entity/apostle_of_decay_rot.png");

    /** Channels a rot map can mark. */
    public static final int CHANNELS = 13;

    /** Rot sources a map can hold. */
    private static final int SOURCES = 2;

    /** Map units per propagation step. */
    private static final int STEP_SCALE = 10;

    /** Map units per channel and per source index. */
    private static final int CHANNEL_SCALE = 20;
    private static final int SOURCE_SCALE = 20;

    private static final int QUIET_MIN = 120;
    private static final int QUIET_MAX = 260;

    /**
     * Ticks after a pulse starts during which a higher kind replaces it,
     * keeping its start and the channels it already reached.
     */
    private static final int MERGE_TICKS = 10;

    /** Cached dynamic textures, grown on demand and recycled per entity. */
    private static final int POOL = 8;
    private static final int UNUSED_TICKS = 100;

    /** Players further than this (squared) from the camera get no rot. */
    private static final double RANGE_SQR = 48.0D * 48.0D;

    /** Later kinds outrank earlier ones; an equal or lower kind does not replace a recent pulse. */
    public enum Kind {
        /** A background creep: one step per tick. */
        IDLE(1, abgr(118, 176, 64),
                abgr(62, 112, 30), abgr(30, 62, 14), abgr(14, 30, 6)),
        HEARTBEAT(1, abgr(176, 232, 96),
                abgr(112, 188, 52), abgr(58, 122, 26), abgr(28, 66, 12), abgr(12, 30, 5)),
        /** Two steps per tick with a short tail. */
        ROT(2, abgr(160, 214, 80), abgr(84, 150, 36), abgr(36, 80, 16)),
        /** One step per tick with a pale leading front. */
        BITE(1, abgr(232, 255, 168),
                abgr(170, 240, 88), abgr(108, 198, 48), abgr(58, 128, 24), abgr(28, 70, 12), abgr(12, 32, 5)),
        /** The brightest pulse, two steps per tick. */
        COMMUNION(2, abgr(255, 255, 224),
                abgr(226, 255, 150), abgr(160, 240, 78), abgr(100, 190, 40),
                abgr(60, 130, 22), abgr(30, 76, 11), abgr(14, 36, 5));

        final int speed;
        /** ABGR, leading pixel first. */
        final int[] tail;

        Kind(int speed, int... tail) {
            this.speed = speed;
            this.tail = tail;
        }
    }

    /** A texel of the rot map and the propagation step the front reaches it on. */
    private record Texel(int x, int y, int step) {
    }

    private record RotMap(int width, int height, List<List<Texel>> sources, int reach, int[] ends) {
        static final RotMap EMPTY = new RotMap(0, 0, List.of(), 0, new int[0]);

        boolean isEmpty() {
            return reach == 0;
        }
    }

    private static final class Pulse {
        final int id;
        final Kind kind;
        final long start;
        final int ticks;
        /** Channels already reported, bit channel - 1, so a reach is reported once. */
        int reached;

        Pulse(int id, Kind kind, long start, int ticks, int reached) {
            this.id = id;
            this.kind = kind;
            this.start = start;
            this.ticks = ticks;
            this.reached = reached;
        }
    }

    private static final class Slot {
        final DynamicTexture texture;
        final ResourceLocation location;
        final RenderType renderType;
        UUID owner;
        long signature = Long.MIN_VALUE;
        long lastUsed;

        Slot(int index, int width, int height) {
            texture = new DynamicTexture(width, height, true);
            texture.m_117960_(false, false);
            location = new ResourceLocation("marrelics", "dynamic/apostle_of_decay_rot/" + index);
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

    private static RotMap map;
    private static long clock;
    private static int fired;

    private ApostleOfDecayRot() {
    }

    /**
     * The texture for one user this frame, already painted to the current
     * step; {@code null} when there is nothing to paint.
     */
    public static RenderType renderType(LivingEntity entity) {
        Pulse pulse = PULSES.get(entity.m_20148_());
        if (pulse == null) {
            return null;
        }
        RotMap rot = map();
        if (rot.isEmpty()) {
            return null;
        }
        Slot slot = slotFor(entity.m_20148_(), rot);
        if (slot == null) {
            return null;
        }
        slot.lastUsed = clock;
        int front = front(pulse, entity.m_9236_().m_46467_());
        // The pulse id in the high bits and the front in the low 16 bits: the texture is repainted
        // only when either changes.
        long signature = ((long) pulse.id << 16) | front;
        if (slot.signature != signature) {
            NativeImage image = slot.texture.m_117991_();
            // A texture without pixel data cannot be painted this frame.
            if (image == null) {
                return null;
            }
            paint(image, rot, pulse.kind.tail, front);
            slot.texture.m_117985_();
            slot.signature = signature;
        }
        return slot.renderType;
    }

    /**
     * Every texel of the rot map as a set, or {@code null} when the map is
     * missing or empty.
     */
    public static LitModel.Texels texels() {
        RotMap rot = map();
        if (rot.isEmpty()) {
            return null;
        }
        LitModel.Texels texels = new LitModel.Texels(rot.width(), rot.height());
        for (List<Texel> source : rot.sources()) {
            for (Texel texel : source) {
                texels.set(texel.x(), texel.y());
            }
        }
        return texels;
    }

    /**
     * Starts a pulse for {@code id}. Within {@link #MERGE_TICKS} of a running
     * pulse only a higher kind replaces it, keeping its start and reached
     * channels; an equal or lower kind is ignored.
     */
    public static void fire(UUID id, Kind kind) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        RotMap rot = map();
        if (rot.isEmpty()) {
            return;
        }
        long now = minecraft.f_91073_.m_46467_();
        // Ticks for the front to pass the farthest step plus the whole tail, e.g. reach 40, tail
        // 3, speed 2 gives 22.
        int ticks = (rot.reach() + kind.tail.length) / kind.speed + 1;
        Pulse running = PULSES.get(id);
        // A new pulse starts when none runs or the running one is older than MERGE_TICKS.
        if (running == null || now - running.start > MERGE_TICKS) {
            PULSES.put(id, new Pulse(++fired, kind, now, ticks, 0));
        } else if (kind.ordinal() > running.kind.ordinal()) {
            // A higher kind takes over under a new id, which forces a repaint, but keeps the start
            // so the front does not jump back.
            PULSES.put(id, new Pulse(++fired, kind, running.start, ticks, running.reached));
        } else {
            return;
        }
        // The next idle pulse waits until this one ends plus a random quiet gap.
        NEXT.put(id, now + ticks + quiet(minecraft.f_91073_.f_46441_));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ++clock;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            clear();
            return;
        }

        // Nothing advances while the game is paused.
        if (minecraft.m_91104_()) {
            return;
        }

        long now = level.m_46467_();
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        RotMap rot = map();
        Set<UUID> present = new HashSet<>();
        // Only players who show the relic and are within range are kept; all state for others is
        // dropped at the end of the tick.
        for (AbstractClientPlayer player : level.m_6907_()) {
            UUID id = player.m_20148_();
            if (!ApostleOfDecayVisuals.shows(player) || player.m_20238_(camera) > RANGE_SQR) {
                continue;
            }
            present.add(id);

            Pulse pulse = PULSES.get(id);
            if (pulse != null) {
                // Report each channel once, the tick the front reaches its end.
                int front = front(pulse, now);
                // Bit b marks channel b; a channel with no texels has end 0 and is never reported.
                for (int bit = 1; bit <= rot.ends().length; ++bit) {
                    int end = rot.ends()[bit - 1];
                    int flag = 1 << bit - 1;
                    if (end > 0 && front >= end && (pulse.reached & flag) == 0) {
                        pulse.reached |= flag;
                        ApostleOfDecayClientState.onChannelReached(player, bit, pulse.kind);
                    }
                }
                // The pulse expires only after the reports above, so channels reached on its last
                // tick are still reported.
                if (now - pulse.start > pulse.ticks) {
                    PULSES.remove(id);
                    pulse = null;
                }
            }
            if (ApostleOfDecayClientState.running(player)) {
                // No idle pulses are scheduled while the animation runs.
                continue;
            }

            Long scheduled = NEXT.get(id);
            // A schedule further off than QUIET_MAX, left from a longer pulse or old state, is
            // replaced with a fresh gap.
            if (scheduled == null || scheduled - now > QUIET_MAX) {
                // Schedule a fresh idle pulse when none is due soon.
                NEXT.put(id, now + quiet(level.f_46441_));
            } else if (pulse == null && now >= scheduled) {
                fire(id, Kind.IDLE);
            }
        }
        PULSES.keySet().retainAll(present);
        NEXT.keySet().retainAll(present);
    }

    /**
     * Drops the cached map so it is reloaded from resources on next use, and frees textures sized
     * for the old map.
     */
    public static void reload() {
        map = null;
        releaseTextures();
    }

    public static void clear() {
        PULSES.clear();
        NEXT.clear();
        releaseTextures();
    }

    private static int front(Pulse pulse, long now) {
        // The front is step 1 on the pulse's first tick and moves speed steps per tick; a start in
        // the future counts as zero.
        return (int) Math.max(0L, now - pulse.start) * pulse.kind.speed + 1;
    }

    private static int quiet(RandomSource random) {
        // Uniform in QUIET_MIN to QUIET_MAX inclusive, 120 to 260 ticks.
        return QUIET_MIN + random.m_188503_(QUIET_MAX - QUIET_MIN + 1);
    }

    private static void paint(NativeImage image, RotMap rot, int[] tail, int front) {
        // Clears the whole image to transparent so only the current front and tail are shown.
        image.m_84997_(0, 0, image.m_84982_(), image.m_85084_(), 0);
        for (List<Texel> source : rot.sources()) {
            for (Texel texel : source) {
                int age = front - texel.step();
                if (age >= 0 && age < tail.length) {
                    image.m_84988_(texel.x(), texel.y(), tail[age]);
                }
            }
        }
    }

    private static Slot slotFor(UUID owner, RotMap rot) {
        Slot slot = BY_OWNER.get(owner);
        if (slot != null) {
            return slot;
        }
        for (Slot candidate : SLOTS) {
            // A slot is taken over when free or unused for more than UNUSED_TICKS; its old owner
            // loses it and it is repainted.
            if (candidate.owner == null || clock - candidate.lastUsed > UNUSED_TICKS) {
                if (candidate.owner != null) {
                    BY_OWNER.remove(candidate.owner);
                }
                candidate.owner = owner;
                candidate.signature = Long.MIN_VALUE;
                BY_OWNER.put(owner, candidate);
                return candidate;
            }
        }
        // At most POOL textures exist; beyond that a player gets no rot this frame.
        if (SLOTS.size() >= POOL) {
            return null;
        }
        slot = new Slot(SLOTS.size(), rot.width(), rot.height());
        slot.owner = owner;
        SLOTS.add(slot);
        BY_OWNER.put(owner, slot);
        return slot;
    }

    private static RotMap map() {
        if (map == null) {
            map = load();
        }
        return map;
    }

    private static RotMap load() {
        Optional<Resource> resource = Minecraft.m_91087_().m_91098_().m_213713_(MAP);
        if (resource.isEmpty()) {
            return RotMap.EMPTY;
        }
        try (InputStream stream = resource.get().m_215507_(); NativeImage image = NativeImage.m_85058_(stream)) {
            List<List<Texel>> sources = new ArrayList<>();
            for (int i = 0; i < SOURCES; ++i) {
                sources.add(new ArrayList<>());
            }
            int reach = 0;
            int[] ends = new int[CHANNELS];
            for (int y = 0; y < image.m_85084_(); ++y) {
                for (int x = 0; x < image.m_84982_(); ++x) {
                    int pixel = image.m_84985_(x, y);
                    // Fully transparent texels carry no data.
                    if (pixel >>> 24 == 0) {
                        continue;
                    }
                    // Each channel is rounded to its nearest scale unit, e.g. red 30 gives step 3,
                    // blue 40 gives source index 1.
                    int step = Math.round((pixel & 0xFF) / (float) STEP_SCALE);
                    int channel = Math.round(((pixel >>> 8) & 0xFF) / (float) CHANNEL_SCALE);
                    int source = Math.round(((pixel >>> 16) & 0xFF) / (float) SOURCE_SCALE) - 1;
                    // Step 0 or a source outside 1 to SOURCES units marks nothing and is skipped.
                    if (step < 1 || source < 0 || source >= SOURCES) {
                        continue;
                    }
                    sources.get(source).add(new Texel(x, y, step));
                    reach = Math.max(reach, step);
                    if (channel >= 1 && channel <= CHANNELS) {
                        ends[channel - 1] = Math.max(ends[channel - 1], step);
                    }
                }
            }
            return new RotMap(image.m_84982_(), image.m_85084_(), sources, reach, ends);
        } catch (IOException exception) {
            MARRelicsMod.LOGGER.warn("Could not read the Apostle of Decay's rot map", exception);
            return RotMap.EMPTY;
        }
    }

    private static void releaseTextures() {
        for (Slot slot : SLOTS) {
            slot.release();
        }
        SLOTS.clear();
        BY_OWNER.clear();
    }

    private static int abgr(int r, int g, int b) {
        // NativeImage stores pixels as ABGR, so red goes in the low byte; alpha is always opaque.
        return 0xFF000000 | (b << 16) | (g << 8) | r;
    }
}
