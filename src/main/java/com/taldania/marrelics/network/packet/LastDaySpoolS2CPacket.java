/*
 * Sends a spool snapshot for one entity: its dimension, entity id, owner UUID, a debt value and a
 * list of wounds. LastDaySpoolClientState.accept takes the snapshot on the client. decode checks
 * the values and throws DecoderException on bad data, so a malformed packet fails before any
 * client state is touched.
 */
package com.taldania.marrelics.network.packet;

import com.taldania.marrelics.client.LastDaySpoolClientState;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record LastDaySpoolS2CPacket(ResourceLocation dimension, int entityId, UUID owner,
        float debt, List<Wound> wounds) {
    public static final int MAX_WOUNDS = 101;

    public record Wound(int id, int ticks, float amount) {
    }

    public static void encode(LastDaySpoolS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130085_(packet.dimension);
        buffer.m_130130_(packet.entityId);
        buffer.m_130077_(packet.owner);
        buffer.writeFloat(packet.debt);
        // The count and each wound's ticks go out as single bytes, so only their low 8 bits are
        // sent, and decode reads them back as unsigned values from 0 to 255.
        buffer.writeByte(packet.wounds.size());
        for (Wound wound : packet.wounds) {
            buffer.m_130130_(wound.id);
            buffer.writeByte(wound.ticks);
            buffer.writeFloat(wound.amount);
        }
    }

    public static LastDaySpoolS2CPacket decode(FriendlyByteBuf buffer) {
        ResourceLocation dimension = buffer.m_130281_();
        int entityId = buffer.m_130242_();
        UUID owner = buffer.m_130259_();
        float debt = buffer.readFloat();
        int count = buffer.readUnsignedByte();
        // Rejects a count above MAX_WOUNDS, and a debt that is NaN, infinite or negative, before
        // any wound is read.
        if (count > MAX_WOUNDS || !Float.isFinite(debt) || debt < 0.0F) {
            throw new DecoderException("Invalid spool snapshot");
        }

        List<Wound> wounds = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int id = buffer.m_130242_();
            int ticks = buffer.readUnsignedByte();
            float amount = buffer.readFloat();
            // Each wound must have ticks from 1 to 100 and a finite, non-negative amount. One bad
            // wound rejects the whole packet.
            if (ticks < 1 || ticks > 100 || !Float.isFinite(amount) || amount < 0.0F) {
                throw new DecoderException("Invalid spool wound");
            }
            wounds.add(new Wound(id, ticks, amount));
        }
        // List.copyOf hands the client an unmodifiable list.
        return new LastDaySpoolS2CPacket(dimension, entityId, owner, debt, List.copyOf(wounds));
    }

    public static void handle(LastDaySpoolS2CPacket packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> LastDaySpoolClientState.accept(packet)));
        context.get().setPacketHandled(true);
    }
}
