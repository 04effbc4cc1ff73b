package com.taldania.marrelics.network.packet;

import com.taldania.marrelics.client.NotYetDeadClientState;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Visual cue of the Not Yet Dead Ring: kind 0 dash, 1 after-image strike beside the target, 2
 * Still Falling dodge, 3 Falling Fist freeze (x then carries the freeze length in ticks).
 */
public record NotYetDeadVisualS2CPacket(byte kind, UUID owner, int targetId,
                                        double x, double y, double z,
                                        float dirX, float dirY, float dirZ) {

    /**
     * The packet is 1 + owner + targetId + 3 * 8 + 3 * 4 bytes. For kind 3 the freeze length
     * travels as a double in x.
     */
    public static void encode(NotYetDeadVisualS2CPacket msg, FriendlyByteBuf buf) {
        // Position stays double and direction float, as ModNetwork hands them over; decode reads
        // the fields back in this same order.
        buf.writeByte(msg.kind);
        // owner goes out through m_130077_ and comes back through m_130259_; the two must stay a
        // pair.
        buf.m_130077_(msg.owner);
        // targetId goes out through m_130130_ and comes back through m_130242_; the two must stay
        // a pair.
        buf.m_130130_(msg.targetId);
        buf.writeDouble(msg.x);
        buf.writeDouble(msg.y);
        buf.writeDouble(msg.z);
        buf.writeFloat(msg.dirX);
        buf.writeFloat(msg.dirY);
        buf.writeFloat(msg.dirZ);
    }

    /**
     * A field added to encode has to be read here at the same position, or every later field
     * shifts.
     */
    public static NotYetDeadVisualS2CPacket decode(FriendlyByteBuf buf) {
        // The arguments are read left to right, matching the field order written in encode.
        return new NotYetDeadVisualS2CPacket(buf.readByte(), buf.m_130259_(), buf.m_130242_(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readFloat(), buf.readFloat(), buf.readFloat());
    }

    /**
     * unsafeRunWhenOn reaches NotYetDeadClientState only behind the nested supplier, so a
     * dedicated server never loads that class.
     */
    public static void handle(NotYetDeadVisualS2CPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Applied on the main thread and only on the client.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> NotYetDeadClientState.onVisual(msg)));
        // This is marked handled at once on the network thread, before the queued work runs.
        ctx.get().setPacketHandled(true);
    }
}
