/*
 * Tells the client whether a player, keyed by UUID, is in the doom state, and stores that flag
 * through DoomClientState.set. The UUID is written before the boolean and decode reads them back
 * in that order. handle queues the update for the main thread and runs it only on the client dist.
 */
package com.taldania.marrelics.network.packet;

import com.taldania.marrelics.client.DoomClientState;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record DoomStateS2CPacket(UUID playerId, boolean active) {
    public static void encode(DoomStateS2CPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.playerId());
        buf.writeBoolean(msg.active());
    }

    public static DoomStateS2CPacket decode(FriendlyByteBuf buf) {
        return new DoomStateS2CPacket(buf.m_130259_(), buf.readBoolean());
    }

    public static void handle(DoomStateS2CPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> DoomClientState.set(msg.playerId(), msg.active())));
        ctx.get().setPacketHandled(true);
    }
}
