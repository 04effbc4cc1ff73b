/*
 * Carries two floats and a flag set from server to client, and stores them through
 * IchorClientState.set on the client main thread. The fields go out as ichor, capacity, flags and
 * are read back in that order.
 */
package com.taldania.marrelics.network.packet;

import com.taldania.marrelics.client.IchorClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record IchorStateS2CPacket(float ichor, float capacity, int flags) {
    public static void encode(IchorStateS2CPacket msg, FriendlyByteBuf buf) {
        buf.writeFloat(msg.ichor);
        buf.writeFloat(msg.capacity);
        buf.writeByte(msg.flags);
    }

    public static IchorStateS2CPacket decode(FriendlyByteBuf buf) {
        // flags travels as a single byte, so only its low 8 bits arrive. Masking with 0xFF reads
        // that byte unsigned, so a sent 200 decodes to 200 rather than -56.
        return new IchorStateS2CPacket(buf.readFloat(), buf.readFloat(), buf.readByte() & 0xFF);
    }

    public static void handle(IchorStateS2CPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> IchorClientState.set(msg.ichor, msg.capacity, msg.flags)));
        ctx.get().setPacketHandled(true);
    }
}
