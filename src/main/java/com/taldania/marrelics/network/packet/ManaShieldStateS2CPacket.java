/*
 * Syncs a player's shield state to the client through ManaShieldClientState.set. When the shield
 * is disabled, only the UUID and the flag are sent and decode sets charge to 0. When it is
 * enabled, one charge byte follows.
 */
package com.taldania.marrelics.network.packet;

import com.taldania.marrelics.client.ManaShieldClientState;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ManaShieldStateS2CPacket(UUID playerId, boolean enabled, float charge) {
    public static void encode(ManaShieldStateS2CPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.playerId());
        buf.writeBoolean(msg.enabled());
        if (msg.enabled()) {
            // Charge is passed through Mth.m_14036_ with bounds 0 and 1, then scaled by 255 and
            // rounded into one byte, so 0.5 becomes round(127.5) = 128.
            buf.writeByte(Math.round(Mth.m_14036_(msg.charge(), 0.0F, 1.0F) * 255.0F));
        }
    }

    public static ManaShieldStateS2CPacket decode(FriendlyByteBuf buf) {
        UUID playerId = buf.m_130259_();
        boolean enabled = buf.readBoolean();
        if (!enabled) return new ManaShieldStateS2CPacket(playerId, false, 0.0F);
        // Masking reads the byte unsigned, so 128 decodes to about 0.502, and charge survives the
        // trip only to the nearest 1/255.
        return new ManaShieldStateS2CPacket(playerId, true, (buf.readByte() & 0xFF) / 255.0F);
    }

    public static void handle(ManaShieldStateS2CPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ManaShieldClientState.set(msg.playerId(), msg.enabled(), msg.charge())));
        ctx.get().setPacketHandled(true);
    }
}
