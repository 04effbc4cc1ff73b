/*
 * Carries one entity UUID from server to client, where it is passed to
 * DodgeFlashClientState.trigger. encode and decode must keep the same field order, and handle
 * queues the call for the main thread and runs it only on the client dist.
 */
package com.taldania.marrelics.network.packet;

import com.taldania.marrelics.client.DodgeFlashClientState;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record DodgeFlashS2CPacket(UUID entityId) {
    public static void encode(DodgeFlashS2CPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.entityId());
    }

    public static DodgeFlashS2CPacket decode(FriendlyByteBuf buf) {
        return new DodgeFlashS2CPacket(buf.m_130259_());
    }

    public static void handle(DodgeFlashS2CPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> DodgeFlashClientState.trigger(msg.entityId())));
        ctx.get().setPacketHandled(true);
    }
}
