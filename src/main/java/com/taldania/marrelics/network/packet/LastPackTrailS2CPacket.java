/*
 * Sends a trail visual for an owner and target entity pair: a type, a tick count, a seed, and up
 * to MAX_TRACES trace points, each a position with a sealed flag. LastPackTrailClientState.accept
 * takes the decoded record on the client main thread. The field order in encode and decode must
 * match exactly.
 */
package com.taldania.marrelics.network.packet;

import com.taldania.marrelics.client.LastPackTrailClientState;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record LastPackTrailS2CPacket(byte type, int ownerId, int targetId,
                                     List<TracePoint> traces, int ticks, int seed) {
    public static final byte TYPE_TRACKING = 0;
    public static final byte TYPE_RELEASE = 1;
    public static final byte TYPE_CLEAR = 2;
    public static final int MAX_TRACES = 12;

    public record TracePoint(Vec3 position, boolean sealed) {}

    public static void encode(LastPackTrailS2CPacket msg, FriendlyByteBuf buf) {
        buf.writeByte(msg.type());
        buf.m_130130_(msg.ownerId());
        buf.m_130130_(msg.targetId());
        // ticks is raised to 0 if negative, so a negative count arrives as 0.
        buf.m_130130_(Math.max(0, msg.ticks()));
        buf.writeInt(msg.seed());
        // Traces beyond MAX_TRACES are dropped rather than rejected. A list of 15 sends only its
        // first 12, which keeps the packet within decode's limit check.
        int count = Math.min(MAX_TRACES, msg.traces().size());
        buf.writeByte(count);
        for (int i = 0; i < count; ++i) {
            TracePoint trace = msg.traces().get(i);
            buf.writeDouble(trace.position().f_82479_);
            buf.writeDouble(trace.position().f_82480_);
            buf.writeDouble(trace.position().f_82481_);
            buf.writeBoolean(trace.sealed());
        }
    }

    public static LastPackTrailS2CPacket decode(FriendlyByteBuf buf) {
        byte type = buf.readByte();
        // Only the three TYPE_ values are accepted, and any other byte stops decoding with
        // DecoderException.
        if (type < TYPE_TRACKING || type > TYPE_CLEAR) {
            throw new DecoderException("Unknown Last Pack visual type " + type);
        }
        int ownerId = buf.m_130242_();
        int targetId = buf.m_130242_();
        int ticks = buf.m_130242_();
        int seed = buf.readInt();
        int count = buf.readUnsignedByte();
        // The count is read unsigned and so can't be negative, which leaves only the upper bound
        // to check.
        if (count > MAX_TRACES) {
            throw new DecoderException("Last Pack packet carried " + count + " traces");
        }

        List<TracePoint> traces = new ArrayList<>(count);
        for (int i = 0; i < count; ++i) {
            // The three doubles are read in the order encode wrote them, and the sealed flag
            // follows the coordinates.
            Vec3 position = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
            traces.add(new TracePoint(position, buf.readBoolean()));
        }
        return new LastPackTrailS2CPacket(type, ownerId, targetId, traces, ticks, seed);
    }

    public static void handle(LastPackTrailS2CPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> LastPackTrailClientState.accept(msg)));
        ctx.get().setPacketHandled(true);
    }
}
