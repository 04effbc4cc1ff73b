/*
 * Carries one Prism visual effect from the server to the client. encode writes the type, source
 * id, origin, size, seed and up to MAX_TARGETS target points, and decode reads them back in
 * exactly that order, rejecting an out-of-range count. handle then passes the rebuilt record to
 * PrismVisualClientState on the client's main thread.
 */
package com.taldania.marrelics.network.packet;

import com.taldania.marrelics.client.PrismVisualClientState;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Переносит визуальное состояние Prism of the Starless Sky на клиент.
 */
public record PrismVisualS2CPacket(byte type, int sourceId, Vec3 origin, List<Vec3> targets,
                                   float size, int seed) {
    /**
     * These are the two known values of type, but neither encode nor decode checks type against
     * them, so any byte passes through to the client state.
     */
    public static final byte TYPE_RIBBON = 0;
    public static final byte TYPE_PIERCE = 1;
    public static final int MAX_TARGETS = 10;

    public static void encode(PrismVisualS2CPacket msg, FriendlyByteBuf buf) {
        buf.writeByte(msg.type);
        buf.m_130130_(msg.sourceId);
        buf.writeDouble(msg.origin.f_82479_);
        buf.writeDouble(msg.origin.f_82480_);
        buf.writeDouble(msg.origin.f_82481_);
        buf.writeFloat(msg.size);
        buf.writeInt(msg.seed);
        // Targets beyond the limit are dropped, not sent. A list of 14 points writes a count of 10
        // and only the first 10 points, so the count always fits in one byte and within the decode
        // bound.
        int count = Math.min(msg.targets.size(), MAX_TARGETS);
        buf.writeByte(count);
        for (int i = 0; i < count; i++) {
            Vec3 target = msg.targets.get(i);
            buf.writeDouble(target.f_82479_);
            buf.writeDouble(target.f_82480_);
            buf.writeDouble(target.f_82481_);
        }
    }

    public static PrismVisualS2CPacket decode(FriendlyByteBuf buf) {
        byte type = buf.readByte();
        int sourceId = buf.m_130242_();
        Vec3 origin = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        float size = buf.readFloat();
        int seed = buf.readInt();
        // readByte is signed, so a raw byte above 127 arrives as a negative number. The check
        // turns both that and anything above 10 into a DecoderException before any target is read.
        int count = buf.readByte();
        if (count < 0 || count > MAX_TARGETS) throw new DecoderException(
                "Prism visual packet carried " + count + " targets");
        List<Vec3> targets = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            targets.add(new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()));
        }
        return new PrismVisualS2CPacket(type, sourceId, origin, targets, size, seed);
    }

    public static void handle(PrismVisualS2CPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // enqueueWork moves the work off the network thread, and DistExecutor runs the inner
        // lambda only on the client dist.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> PrismVisualClientState.accept(msg)));
        ctx.get().setPacketHandled(true);
    }
}
