/*
 * Sends a player's UUID and an on/off flag to the client, where SethEyeClientState.set stores them
 * on the main thread, only on the client dist.
 */
package com.taldania.marrelics.network.packet;

import com.taldania.marrelics.client.SethEyeClientState;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record SethEyeStateS2CPacket(UUID playerId, boolean active) {
    public static void encode(SethEyeStateS2CPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.playerId());
        buf.writeBoolean(msg.active());
    }

    public static SethEyeStateS2CPacket decode(FriendlyByteBuf buf) {
        // Argument evaluation order sets the read order here: the UUID is read before the boolean,
        // exactly as encode wrote them.
        return new SethEyeStateS2CPacket(buf.m_130259_(), buf.readBoolean());
    }

    public static void handle(SethEyeStateS2CPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> SethEyeClientState.set(msg.playerId(), msg.active())));
        ctx.get().setPacketHandled(true);
    }
}
