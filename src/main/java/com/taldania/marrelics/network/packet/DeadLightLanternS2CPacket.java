/*
 * Server-to-client event from an entity, with four kinds. SEVER, SWAP and LEAP name a target
 * entity id, while HAUNT has no target (-1) and a count of doubles. Each factory fills target and
 * count for its kind. Unlike the conditional layouts of the STATE-style packets, every field is
 * always written. The client passes the message to DeadLightLanternClientState on its main thread.
 */
package com.taldania.marrelics.network.packet;

import com.taldania.marrelics.client.DeadLightLanternClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record DeadLightLanternS2CPacket(int entityId, byte kind, int targetId, int count) {
    /** A host was severed. */
    public static final byte SEVER = 0;
    /** A shadow was swapped. */
    public static final byte SWAP = 1;
    /** Haunt, with the number of doubles. */
    public static final byte HAUNT = 2;
    /** A leap to a host. */
    public static final byte LEAP = 3;

    public static DeadLightLanternS2CPacket sever(Entity wearer, Entity host) {
        return new DeadLightLanternS2CPacket(wearer.m_19879_(), SEVER, host.m_19879_(), 0);
    }

    public static DeadLightLanternS2CPacket swap(Entity wearer, Entity shadow) {
        return new DeadLightLanternS2CPacket(wearer.m_19879_(), SWAP, shadow.m_19879_(), 0);
    }

    public static DeadLightLanternS2CPacket haunt(Entity wearer, int doubles) {
        return new DeadLightLanternS2CPacket(wearer.m_19879_(), HAUNT, -1, doubles);
    }

    public static DeadLightLanternS2CPacket leap(Entity wearer, Entity host) {
        return new DeadLightLanternS2CPacket(wearer.m_19879_(), LEAP, host.m_19879_(), 0);
    }

    public static void encode(DeadLightLanternS2CPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId());
        buf.writeByte(msg.kind());
        // The id is shifted up by one so HAUNT's -1 goes out as 0, and decode subtracts one again;
        // for example, -1 is sent as 0 and read back as -1.
        buf.m_130130_(msg.targetId() + 1);
        // A negative count is sent as 0, so a decoded count is never negative; for example, a
        // haunt with -3 arrives as 0.
        buf.m_130130_(Math.max(0, msg.count()));
    }

    public static DeadLightLanternS2CPacket decode(FriendlyByteBuf buf) {
        // The reads run left to right, matching the write order: entity, kind, shifted target,
        // count.
        return new DeadLightLanternS2CPacket(buf.m_130242_(), buf.readByte(),
                buf.m_130242_() - 1, buf.m_130242_());
    }

    public static void handle(DeadLightLanternS2CPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> DeadLightLanternClientState.accept(msg)));
        ctx.get().setPacketHandled(true);
    }
}
