/*
 * Wire format for a crimson guard visual that carries a numeric entity id, a UUID and a visual
 * type byte; encode and decode handle the three fields in the same order.
 */
package com.taldania.marrelics.network.packet;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

public record CrimsonGuardVisualPacket(int entityId, UUID entityUuid, byte visualType) {

    public static void encode(CrimsonGuardVisualPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.entityId());
        buffer.m_130077_(packet.entityUuid());
        buffer.writeByte(packet.visualType());
    }

    public static CrimsonGuardVisualPacket decode(FriendlyByteBuf buffer) {
        return new CrimsonGuardVisualPacket(buffer.m_130242_(), buffer.m_130259_(), buffer.readByte());
    }
}
