/*
 * Sends an entity's time-dilation rate, tick count and fresh flag to the client, where
 * TimeDilationClient.accept takes the whole record on the client's main thread.
 */
package com.taldania.marrelics.network.packet;

import com.taldania.marrelics.client.TimeDilationClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Синхронизация замедления времени с клиентом.
 */
public record TimeDilationS2CPacket(int entityId, float rate, int ticks, boolean fresh) {

    public static void encode(TimeDilationS2CPacket msg, FriendlyByteBuf buf) {
        // This field order is the wire format: id, rate, ticks, fresh. decode reads the same four
        // in the same order through its left-to-right constructor arguments.
        buf.m_130130_(msg.entityId);
        buf.writeFloat(msg.rate);
        buf.m_130130_(msg.ticks);
        buf.writeBoolean(msg.fresh);
    }

    public static TimeDilationS2CPacket decode(FriendlyByteBuf buf) {
        return new TimeDilationS2CPacket(buf.m_130242_(), buf.readFloat(), buf.m_130242_(), buf.readBoolean());
    }

    /**
     * The work is queued for the main thread and runs only on the client dist, while the packet is
     * marked handled straight away.
     */
    public static void handle(TimeDilationS2CPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> TimeDilationClient.accept(msg)));
        ctx.get().setPacketHandled(true);
    }
}
