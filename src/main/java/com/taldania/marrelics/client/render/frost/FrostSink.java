package com.taldania.marrelics.client.render.frost;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.taldania.marrelics.MARRelicsMod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.ModList;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Collects frost vertices per render type in native memory and hands them to the level's buffers
 * on flush — through Embeddium's vertex writer where it is there, vertex by vertex otherwise.
 */
@OnlyIn(Dist.CLIENT)
final class FrostSink implements VertexConsumer {
    /** Bytes per vertex: position, colour, uv, overlay, light, normal. */
    static final int STRIDE = 36;

    /** Sinks in use this frame, one per type. */
    private static final List<FrostSink> OPEN = new ArrayList<>();
    /**
     * Closed sinks are kept for reuse, so their native memory carries over between frames.
     */
    private static final List<FrostSink> SPARE = new ArrayList<>();

    /** Capacity in vertices above which a sink's memory is freed when it is closed. */
    private static final int KEEP = 16384;

    private RenderType type;
    /** Native vertex memory. */
    private long memory;
    /** Capacity in vertices. */
    private int capacity;
    private int count;

    private float x;
    private float y;
    private float z;
    private int color = -1;
    private float u;
    private float v;
    private int overlay;
    private int light;
    private int normal;

    private FrostSink() {
    }

    /** Late sinks are handed over after all the others. */
    private boolean late;

    /** The open sink for a type, taking a spare one if there is none yet. */
    static FrostSink of(RenderType type, boolean late) {
        // A linear scan, since only a handful of types are open in any frame.
        for (int i = 0, n = OPEN.size(); i < n; i++) {
            FrostSink sink = OPEN.get(i);
            if (sink.type == type) return sink;
        }
        FrostSink sink = SPARE.isEmpty() ? new FrostSink() : SPARE.remove(SPARE.size() - 1);
        sink.type = type;
        sink.late = late;
        // A reused sink keeps its memory and capacity; only the count is reset.
        sink.count = 0;
        OPEN.add(sink);
        return sink;
    }

    /**
     * Stores one vertex; dropped if the memory cannot grow.
     * @see FrostFastPath
     */
    void put(float x, float y, float z, int color, float u, float v,
             int overlay, int light, int normal) {
        // When growing fails the vertex is silently dropped, so a quad can be left short of a
        // vertex.
        if (count == capacity) {
            if (!grow()) return;
        }
        // A long offset keeps count × 36 from overflowing an int on large buffers.
        long at = memory + count * (long) STRIDE;
        MemoryUtil.memPutFloat(at, x);
        MemoryUtil.memPutFloat(at + 4, y);
        MemoryUtil.memPutFloat(at + 8, z);
        MemoryUtil.memPutInt(at + 12, color);
        MemoryUtil.memPutFloat(at + 16, u);
        MemoryUtil.memPutFloat(at + 20, v);
        MemoryUtil.memPutInt(at + 24, overlay);
        MemoryUtil.memPutInt(at + 28, light);
        MemoryUtil.memPutInt(at + 32, normal);
        count++;
    }

    @Override
    public void m_5954_(float x, float y, float z, float red, float green, float blue, float alpha,
                        float u, float v, int overlay, int light, float normalX, float normalY, float normalZ) {
        put(x, y, z, packColor(red, green, blue, alpha), u, v, overlay, light,
                packNormal(normalX, normalY, normalZ));
    }

    /** Packs a colour as ABGR, red in the lowest byte. */
    static int packColor(float red, float green, float blue, float alpha) {
        // Example: red 1, green 0, blue 0, alpha 1 packs to 0xFF0000FF.
        return channel(alpha) << 24 | channel(blue) << 16
                | channel(green) << 8 | channel(red);
    }

    private static int channel(float value) {
        // Rounds to the nearest step, then clamps to 0..255, so values outside 0..1 saturate.
        int byte8 = (int) (value * 255.0F + 0.5F);
        return byte8 < 0 ? 0 : Math.min(byte8, 255);
    }

    /** Packs a normal as three signed bytes, x in the lowest. */
    static int packNormal(float x, float y, float z) {
        return part(x) | part(y) << 8 | part(z) << 16;
    }

    private static int part(float value) {
        float clamped = value < -1.0F ? -1.0F : Math.min(value, 1.0F);
        // Truncates toward zero after the clamp; for example -1 becomes -127, stored as 0x81.
        return (int) (clamped * 127.0F) & 0xFF;
    }

    private boolean grow() {
        // Starts at 256 vertices and then doubles: 9216 bytes, then 18432, and so on.
        int wanted = capacity == 0 ? 256 : capacity * 2;
        long grown = MemoryUtil.nmemRealloc(memory, wanted * (long) STRIDE);
        // On failure the old block is still valid and is kept.
        if (grown == 0L) return false;
        memory = grown;
        capacity = wanted;
        return true;
    }

    /** Hands every filled sink to the level's buffers, the others first and the late ones after, then closes them all. */
    static void flushAll(MultiBufferSource levelBuffers) {
        if (OPEN.isEmpty()) return;
        // Two passes: round 0 hands over the normal sinks and round 1 the late ones, so late types
        // are queued after the others.
        for (int round = 0; round < 2; round++) {
            for (int i = 0, n = OPEN.size(); i < n; i++) {
                FrostSink sink = OPEN.get(i);
                if (sink.late == (round == 1) && sink.count > 0) {
                    sink.handOver(levelBuffers);
                }
            }
        }
        closeAll();
    }

    /** Drops whatever the open sinks hold. */
    static void discard() {
        if (!OPEN.isEmpty()) closeAll();
    }

    private static void closeAll() {
        for (int i = 0, n = OPEN.size(); i < n; i++) {
            FrostSink sink = OPEN.get(i);
            sink.count = 0;
            sink.type = null;
            // Big blocks are freed so one heavy frame does not pin memory; smaller ones are kept
            // for the next frame.
            if (sink.capacity > KEEP) {
                MemoryUtil.nmemFree(sink.memory);
                sink.memory = 0L;
                sink.capacity = 0;
            }
            SPARE.add(sink);
        }
        OPEN.clear();
    }

    private void handOver(MultiBufferSource levelBuffers) {
        VertexConsumer consumer = FrostRender.consumer(type, levelBuffers);

        // Quads can go through Embeddium's writer in one push; anything else is replayed vertex by vertex.
        if (FAST && type.m_173186_() == VertexFormat.Mode.QUADS
                && FrostFastPath.push(consumer, memory, count)) return;

        for (int i = 0; i < count; i++) {
            long at = memory + i * (long) STRIDE;
            int color = MemoryUtil.memGetInt(at + 12);
            int normal = MemoryUtil.memGetInt(at + 32);
            // The reverse of packColor and packNormal; the byte casts restore the sign of each
            // normal part.
            consumer.m_5954_(MemoryUtil.memGetFloat(at),
                    MemoryUtil.memGetFloat(at + 4), MemoryUtil.memGetFloat(at + 8),
                    (color & 0xFF) / 255.0F,
                    (color >> 8 & 0xFF) / 255.0F,
                    (color >> 16 & 0xFF) / 255.0F,
                    (color >>> 24) / 255.0F,
                    MemoryUtil.memGetFloat(at + 16),
                    MemoryUtil.memGetFloat(at + 20),
                    MemoryUtil.memGetInt(at + 24),
                    MemoryUtil.memGetInt(at + 28),
                    (byte) normal / 127.0F,
                    (byte) (normal >> 8) / 127.0F,
                    (byte) (normal >> 16) / 127.0F);
        }
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        this.x = (float) x;
        this.y = (float) y;
        this.z = (float) z;
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        color = (alpha & 0xFF) << 24 | (blue & 0xFF) << 16 | (green & 0xFF) << 8 | (red & 0xFF);
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        this.u = u;
        this.v = v;
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
        // Overlay and light are stored as two 16-bit halves, u low and v high, matching the packed
        // ints put() takes.
        overlay = (u & 0xFFFF) | (v & 0xFFFF) << 16;
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        light = (u & 0xFFFF) | (v & 0xFFFF) << 16;
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        normal = packNormal(x, y, z);
        return this;
    }

    @Override
    public void m_5752_() {
        put(x, y, z, color, u, v, overlay, light, normal);
    }

    /** A default colour is ignored. */
    @Override
    public void m_7404_(int red, int green, int blue, int alpha) {
    }

    @Override
    public void m_141991_() {
    }

    /** Whether Embeddium's vertex writer is there in the shape this class expects. */
    static final boolean FAST = fastPathThere();

    /**
     * Every method and field the fast path uses is probed up front, so a mismatched Embeddium
     * turns the fast path off instead of failing mid-frame.
     */
    private static boolean fastPathThere() {
        try {
            if (!ModList.get().isLoaded("embeddium")) return false;
            Class<?> writer = Class.forName(
                    "net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter");
            Class<?> format = Class.forName(
                    "net.caffeinemc.mods.sodium.api.vertex.format.VertexFormatDescription");
            Class<?> model = Class.forName(
                    "net.caffeinemc.mods.sodium.api.vertex.format.common.ModelVertex");
            writer.getMethod("tryOf", VertexConsumer.class);
            writer.getMethod("push", MemoryStack.class, long.class, int.class, format);
            writer.getMethod("canUseIntrinsics");
            // The fast path copies the raw memory as is, so its stride must equal this class's
            // 36-byte layout.
            if (model.getField("STRIDE").getInt(null) != STRIDE
                    || model.getField("FORMAT").get(null) == null) return false;
            // The layout and the normal codec both have to be there.
            Class.forName("net.caffeinemc.mods.sodium.api.util.NormI8")
                    .getMethod("unpackX", int.class);
            return true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            MARRelicsMod.LOGGER.debug("Embeddium's vertex writer is not the one MAR Relics knows; the rime is written the plain way", e);
            return false;
        }
    }
}
