/*
 * Server-to-client zone state for an entity. When active, it carries the remaining ticks and the
 * radius; when inactive, it carries only the flag, which decodes to zero ticks and zero radius.
 * The client passes the message to CrimsonZoneClientState.
 */
package com.taldania.marrelics.network.packet;

import com.taldania.marrelics.client.CrimsonZoneClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record CrimsonZoneS2CPacket(int entityId, boolean active, int remainingTicks, float radius) {
    public static void encode(CrimsonZoneS2CPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId());
        buf.writeBoolean(msg.active());
        // Ticks and radius are written only for an active zone, and decode checks the same flag
        // before reading them.
        if (msg.active()) {
            buf.m_130130_(msg.remainingTicks());
            buf.writeFloat(msg.radius());
        }
    }

    public static CrimsonZoneS2CPacket decode(FriendlyByteBuf buf) {
        int id = buf.m_130242_();
        boolean active = buf.readBoolean();
        // An inactive zone reads no further bytes.
        if (!active) return new CrimsonZoneS2CPacket(id, false, 0, 0f);
        return new CrimsonZoneS2CPacket(id, true, buf.m_130242_(), buf.readFloat());
    }

    public static void handle(CrimsonZoneS2CPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> CrimsonZoneClientState.accept(msg)));
        ctx.get().setPacketHandled(true);
    }
}
