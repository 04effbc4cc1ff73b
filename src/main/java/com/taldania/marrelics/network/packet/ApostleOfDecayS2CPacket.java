/*
 * Server-to-client message about an entity that is either a STATE update carrying a running flag
 * and radius, or an event (BITE, COMMUNION, ROT) naming a target entity id. The factories fill the
 * unused fields with fixed values, and encode writes only the fields the kind uses. Decode
 * rebuilds the same shape, and the client hands the message to ApostleOfDecayClientState on its
 * main thread.
 */
package com.taldania.marrelics.network.packet;

import com.taldania.marrelics.client.ApostleOfDecayClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ApostleOfDecayS2CPacket(int entityId, byte kind, boolean running, float radius,
                                      int targetId) {
    /** State update: running flag and radius. */
    public static final byte STATE = 0;
    /** A bite, with the victim as target. */
    public static final byte BITE = 1;
    /** Communion event. */
    public static final byte COMMUNION = 2;
    /** Rot event. */
    public static final byte ROT = 3;

    /**
     * targetId is -1 here, and for STATE it is never written to the buffer.
     */
    public static ApostleOfDecayS2CPacket state(Entity wearer, boolean running, float radius) {
        return new ApostleOfDecayS2CPacket(wearer.m_19879_(), STATE, running, radius, -1);
    }

    /**
     * kind is not checked, so passing STATE yields a state packet with running false and radius 0,
     * and the target is dropped on encode.
     */
    public static ApostleOfDecayS2CPacket event(Entity wearer, byte kind, int targetId) {
        return new ApostleOfDecayS2CPacket(wearer.m_19879_(), kind, false, 0f, targetId);
    }

    public static void encode(ApostleOfDecayS2CPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId());
        buf.writeByte(msg.kind());
        if (msg.kind() == STATE) {
            buf.writeBoolean(msg.running());
            buf.writeFloat(msg.radius());
        } else {
            // The id is shifted up by one so the -1 "no target" value is sent as 0, and decode
            // subtracts one again; for example, target 57 goes out as 58.
            buf.m_130130_(msg.targetId() + 1);
        }
    }

    public static ApostleOfDecayS2CPacket decode(FriendlyByteBuf buf) {
        int id = buf.m_130242_();
        byte kind = buf.readByte();
        // Any kind other than STATE, including unknown byte values, is read back as an event with
        // a target.
        if (kind == STATE) {
            return new ApostleOfDecayS2CPacket(id, STATE, buf.readBoolean(), buf.readFloat(), -1);
        }
        return new ApostleOfDecayS2CPacket(id, kind, false, 0f, buf.m_130242_() - 1);
    }

    /**
     * enqueueWork moves the client update onto the main thread, and DistExecutor runs it only on
     * the client side.
     */
    public static void handle(ApostleOfDecayS2CPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ApostleOfDecayClientState.accept(msg)));
        ctx.get().setPacketHandled(true);
    }
}
