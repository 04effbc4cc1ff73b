/*
 * Server-to-client shield message for an entity, with three actions: RAISE carries a charge, DROP
 * carries nothing, and IMPACT carries a direction. Encode writes only the payload of the given
 * action. Decode dispatches on the action byte back through the same factories, so fields the
 * action does not use come back as zero. The client passes the result to BloodShieldClientState.
 */
package com.taldania.marrelics.network.packet;

import com.taldania.marrelics.client.BloodShieldClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record BloodShieldS2CPacket(int entityId, byte action, float charge,
                                   float dirX, float dirY, float dirZ) {
    /** Щит появился. */
    public static final byte RAISE = 0;
    /** Щит убран. */
    public static final byte DROP = 1;
    /** Удар по щиту. */
    public static final byte IMPACT = 2;

    /** charge — заряд 0..1, передаётся одним байтом. */
    public static BloodShieldS2CPacket raise(int entityId, float charge) {
        return new BloodShieldS2CPacket(entityId, RAISE, charge, 0, 0, 0);
    }

    public static BloodShieldS2CPacket drop(int entityId) {
        return new BloodShieldS2CPacket(entityId, DROP, 0, 0, 0, 0);
    }

    /** dir — направление удара. */
    public static BloodShieldS2CPacket impact(int entityId, float dx, float dy, float dz) {
        return new BloodShieldS2CPacket(entityId, IMPACT, 0, dx, dy, dz);
    }

    public static void encode(BloodShieldS2CPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId());
        buf.writeByte(msg.action());
        if (msg.action() == RAISE) {
            // The charge is kept in 0..1 by the Mth call, scaled by 255 and rounded. For example,
            // 0.5 gives 127.5, which rounds to 128 and decodes to about 0.502, so the precision is
            // one part in 255.
            buf.writeByte(Math.round(Mth.m_14036_(msg.charge(), 0f, 1f) * 255f));
        } else if (msg.action() == IMPACT) {
            buf.writeFloat(msg.dirX());
            buf.writeFloat(msg.dirY());
            buf.writeFloat(msg.dirZ());
        }
    }

    public static BloodShieldS2CPacket decode(FriendlyByteBuf buf) {
        int entityId = buf.m_130242_();
        byte action = buf.readByte();
        // The three reads run left to right, giving x, y, z in the order they were written.
        if (action == IMPACT) {
            return impact(entityId, buf.readFloat(), buf.readFloat(), buf.readFloat());
        }
        if (action == DROP) {
            return drop(entityId);
        }
        // Masking with 0xFF undoes the sign of readByte, so 128 stays 128 rather than becoming
        // -128. Any action byte other than IMPACT or DROP is read as RAISE.
        return raise(entityId, (buf.readByte() & 0xFF) / 255f);
    }

    public static void handle(BloodShieldS2CPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> BloodShieldClientState.accept(msg)));
        ctx.get().setPacketHandled(true);
    }
}
