// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;

/** A packet buffer over a real netty ByteBuf, with Minecraft's var-int, UUID and id codecs. */
public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    // ---- the ByteBuf members the packets call ----
    public int readableBytes() { return source.readableBytes(); }
    // The next bytes as a new buffer (ServerboundCustomPayloadPacket copies its payload with it).
    public ByteBuf readBytes(int length) { return source.readBytes(length); }
    public boolean readBoolean() { return source.readBoolean(); }
    public byte readByte() { return source.readByte(); }
    public short readUnsignedByte() { return source.readUnsignedByte(); }
    public int readInt() { return source.readInt(); }
    public float readFloat() { return source.readFloat(); }
    public double readDouble() { return source.readDouble(); }
    public FriendlyByteBuf writeBoolean(boolean v) { source.writeBoolean(v); return this; }
    public FriendlyByteBuf writeByte(int v) { source.writeByte(v); return this; }
    public FriendlyByteBuf writeInt(int v) { source.writeInt(v); return this; }
    public FriendlyByteBuf writeFloat(float v) { source.writeFloat(v); return this; }
    public FriendlyByteBuf writeDouble(double v) { source.writeDouble(v); return this; }

    /** writeVarInt: 7 bits a byte, low bits first, high bit set while more follow. */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & -128) != 0) {
            source.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    /** readVarInt */
    public int m_130242_() {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = source.readByte();
            value |= (b & 127) << shift;
            shift += 7;
            if (shift > 35) throw new DecoderException("VarInt too big");
        } while ((b & 128) != 0);
        return value;
    }

    public FriendlyByteBuf m_130077_(UUID id) { // writeUUID
        source.writeLong(id.getMostSignificantBits());
        source.writeLong(id.getLeastSignificantBits());
        return this;
    }

    public UUID m_130259_() { return new UUID(source.readLong(), source.readLong()); } // readUUID

    public FriendlyByteBuf m_130085_(ResourceLocation id) { // writeResourceLocation (as a var-int-prefixed UTF-8 string)
        // No length check here; vanilla refuses ids over 32767 characters when writing.
        byte[] bytes = id.toString().getBytes(StandardCharsets.UTF_8);
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public ResourceLocation m_130281_() { // readResourceLocation
        int len = m_130242_();
        if (len > 32767 * 3 || len < 0) throw new DecoderException("String too long: " + len);
        byte[] bytes = new byte[len];
        // Unlike vanilla, the decoded text is not checked against 32767 characters.
        source.readBytes(bytes);
        return new ResourceLocation(new String(bytes, StandardCharsets.UTF_8));
    }

    /** writeNullable: a presence flag, then the value when there is one. */
    public <T> void m_236821_(@Nullable T value, Writer<T> writer) {
        source.writeBoolean(value != null);
        if (value != null) writer.accept(this, value);
    }

    /** readNullable */
    @Nullable
    public <T> T m_236868_(Reader<T> reader) {
        return source.readBoolean() ? reader.apply(this) : null;
    }

    /** Writes a value into a buffer. */
    @FunctionalInterface
    public interface Writer<T> extends BiConsumer<FriendlyByteBuf, T> {
    }

    /** Reads a value from a buffer. */
    @FunctionalInterface
    public interface Reader<T> extends Function<FriendlyByteBuf, T> {
    }
}
