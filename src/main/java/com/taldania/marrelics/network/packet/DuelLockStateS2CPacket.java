/*
 * Sends a player UUID and an on/off flag so the client can record the duel lock through
 * DuelLockClientState.set. encode and decode must both use the order UUID, then boolean. handle
 * reads the record fields directly and queues the update for the main thread, running it only on
 * the client dist.
 */
package com.taldania.marrelics.network.packet;

import com.taldania.marrelics.client.DuelLockClientState;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record DuelLockStateS2CPacket(UUID playerId, boolean active) {
    public static void encode(DuelLockStateS2CPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.playerId);
        buf.writeBoolean(msg.active);
    }

    public static DuelLockStateS2CPacket decode(FriendlyByteBuf buf) {
        return new DuelLockStateS2CPacket(buf.m_130259_(), buf.readBoolean());
    }

    public static void handle(DuelLockStateS2CPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> DuelLockClientState.set(msg.playerId, msg.active)));
        ctx.get().setPacketHandled(true);
    }
}
