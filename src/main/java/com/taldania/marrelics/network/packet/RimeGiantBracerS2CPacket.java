/*
 * Sends one entity id to the client, where handle calls RimeGiantBracerClientState.strike with it
 * on the client's main thread, only on the client dist.
 */
package com.taldania.marrelics.network.packet;

import com.taldania.marrelics.client.RimeGiantBracerClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record RimeGiantBracerS2CPacket(int entityId) {
    public static void encode(RimeGiantBracerS2CPacket msg, FriendlyByteBuf buf) {
        // This write must stay paired with m_130242_ in decode, or the client misreads the id.
        buf.m_130130_(msg.entityId);
    }
    public static RimeGiantBracerS2CPacket decode(FriendlyByteBuf buf) {
        return new RimeGiantBracerS2CPacket(buf.m_130242_());
    }
    public static void handle(RimeGiantBracerS2CPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> RimeGiantBracerClientState.strike(msg.entityId)));
        // The packet is marked handled at once, before the queued work has run.
        ctx.get().setPacketHandled(true);
    }
}
