/*
 * Sends one entity id to the client, where handle passes it to RimeGiantBracerArrows.mark on the
 * main thread, only on the client dist.
 */
package com.taldania.marrelics.network.packet;

import com.taldania.marrelics.client.RimeGiantBracerArrows;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record RimeArrowS2CPacket(int entityId) {
    public static void encode(RimeArrowS2CPacket msg, FriendlyByteBuf buf) {
        // The id is written with m_130130_ and read back with m_130242_ in decode, so the two
        // calls must stay paired.
        buf.m_130130_(msg.entityId());
    }

    public static RimeArrowS2CPacket decode(FriendlyByteBuf buf) {
        return new RimeArrowS2CPacket(buf.m_130242_());
    }

    public static void handle(RimeArrowS2CPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RimeGiantBracerArrows.mark(msg.entityId())));
        ctx.get().setPacketHandled(true);
    }
}
