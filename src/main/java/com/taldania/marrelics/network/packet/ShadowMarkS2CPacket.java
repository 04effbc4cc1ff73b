/*
 * Sends one entity's shadow mark to the client: its UUID, an optional owner UUID, and the shadow
 * and fresh flags. handle passes these to ClientShadowRegistry.set on the client's main thread.
 */
package com.taldania.marrelics.network.packet;

import com.taldania.marrelics.client.ClientShadowRegistry;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Клиенту: метка тени на сущности. Владелец может отсутствовать (null).
 */
public record ShadowMarkS2CPacket(UUID entityUUID, UUID owner, boolean shadow, boolean fresh) {

    public static void encode(ShadowMarkS2CPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.entityUUID());
        // m_236821_ writes the owner through the UUID writer given as a method reference, and
        // decode reads it back with m_236868_ and the matching reader, so the two must stay
        // paired.
        buf.m_236821_(msg.owner(), FriendlyByteBuf::m_130077_);
        buf.writeBoolean(msg.shadow());
        buf.writeBoolean(msg.fresh());
    }

    public static ShadowMarkS2CPacket decode(FriendlyByteBuf buf) {
        // Arguments are read left to right: the entity UUID, the owner, shadow, then fresh, which
        // is the same order encode writes them.
        return new ShadowMarkS2CPacket(buf.m_130259_(),
                buf.m_236868_(FriendlyByteBuf::m_130259_),
                buf.readBoolean(), buf.readBoolean());
    }

    public static void handle(ShadowMarkS2CPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientShadowRegistry.set(msg.entityUUID(), msg.owner(), msg.shadow(), msg.fresh())));
        ctx.get().setPacketHandled(true);
    }
}
