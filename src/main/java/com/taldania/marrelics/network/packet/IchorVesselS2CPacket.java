/*
 * Reports vessel events for one entity to the client, where IchorVesselClientState.accept takes
 * them. The kind byte picks the layout: STATE sends three counters, ABSORB sends one float, ASCEND
 * sends a float and a counter, and every other kind, SAVE and RECOIL included, sends one counter.
 * The static factories build each kind. encode and decode must branch over kinds in the same way,
 * or the fields that follow are read out of place.
 */
package com.taldania.marrelics.network.packet;

import com.taldania.marrelics.client.IchorVesselClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record IchorVesselS2CPacket(int entityId, byte kind, float amount, int ticks, int recoil, int grace) {
    public static final byte STATE = 0;
    public static final byte ABSORB = 1;
    public static final byte ASCEND = 2;
    public static final byte SAVE = 3;
    public static final byte RECOIL = 4;

    /**
     * The factories set unused fields to zero. save and recoil both put their single value in
     * ticks, because ticks is the only field the default layout sends.
     */
    public static IchorVesselS2CPacket state(Entity wearer, int window, int recoil, int grace) {
        return new IchorVesselS2CPacket(wearer.m_19879_(), STATE, 0.0F, window, recoil, grace);
    }

    public static IchorVesselS2CPacket absorb(Entity wearer, float spent) {
        return new IchorVesselS2CPacket(wearer.m_19879_(), ABSORB, spent, 0, 0, 0);
    }

    public static IchorVesselS2CPacket ascend(Entity wearer, float burned, int window) {
        return new IchorVesselS2CPacket(wearer.m_19879_(), ASCEND, burned, window, 0, 0);
    }

    public static IchorVesselS2CPacket save(Entity wearer, int grace) {
        return new IchorVesselS2CPacket(wearer.m_19879_(), SAVE, 0.0F, grace, 0, 0);
    }

    public static IchorVesselS2CPacket recoil(Entity wearer, int recoil) {
        return new IchorVesselS2CPacket(wearer.m_19879_(), RECOIL, 0.0F, recoil, 0, 0);
    }

    public static void encode(IchorVesselS2CPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId);
        buf.writeByte(msg.kind);
        switch (msg.kind) {
            case STATE -> {
                // Negative counters are raised to 0 before writing, so a window of -3 arrives as
                // 0.
                buf.m_130130_(Math.max(0, msg.ticks));
                buf.m_130130_(Math.max(0, msg.recoil));
                buf.m_130130_(Math.max(0, msg.grace));
            }
            case ABSORB -> buf.writeFloat(msg.amount);
            case ASCEND -> {
                buf.writeFloat(msg.amount);
                buf.m_130130_(Math.max(0, msg.ticks));
            }
            // Covers SAVE, RECOIL and any kind not listed above, and decode's default branch reads
            // the same single counter back.
            default -> buf.m_130130_(Math.max(0, msg.ticks));
        }
    }

    public static IchorVesselS2CPacket decode(FriendlyByteBuf buf) {
        int entityId = buf.m_130242_();
        byte kind = buf.readByte();
        return switch (kind) {
            // Java evaluates arguments left to right, so the three reads fill ticks, recoil and
            // grace in the order encode wrote them.
            case STATE -> new IchorVesselS2CPacket(entityId, kind, 0.0F, buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
            case ABSORB -> new IchorVesselS2CPacket(entityId, kind, buf.readFloat(), 0, 0, 0);
            case ASCEND -> new IchorVesselS2CPacket(entityId, kind, buf.readFloat(), buf.m_130242_(), 0, 0);
            default -> new IchorVesselS2CPacket(entityId, kind, 0.0F, buf.m_130242_(), 0, 0);
        };
    }

    public static void handle(IchorVesselS2CPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> IchorVesselClientState.accept(msg)));
        ctx.get().setPacketHandled(true);
    }
}
