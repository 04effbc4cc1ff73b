/*
 * Syncs one entity's scorched-earth state to the client. encode writes the remaining ticks and
 * radius only when active, and decode mirrors that branch. handle forwards the rebuilt record to
 * ScorchedEarthClientState on the client's main thread.
 */
package com.taldania.marrelics.network.packet;

import com.taldania.marrelics.client.ScorchedEarthClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Синхронизация пылающей земли с клиентом.
 *
 * При {@code active=false} прочие поля не кодируются.
 */
public record ScorchedEarthS2CPacket(int entityId, boolean active, int remainingTicks, float radius) {

    public static void encode(ScorchedEarthS2CPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId);
        buf.writeBoolean(msg.active);
        // Both sides branch on the same boolean. Any new field must be written inside this block
        // and read after the active check in decode.
        if (msg.active) {
            buf.m_130130_(msg.remainingTicks);
            buf.writeFloat(msg.radius);
        }
    }

    public static ScorchedEarthS2CPacket decode(FriendlyByteBuf buf) {
        int entityId = buf.m_130242_();
        boolean active = buf.readBoolean();
        // An inactive packet is rebuilt with zero ticks and a radius of 0.0F, whatever values the
        // server record held.
        if (!active) return new ScorchedEarthS2CPacket(entityId, false, 0, 0.0F);
        // Java evaluates arguments left to right, so the ticks are read before the radius,
        // matching the order encode wrote them.
        return new ScorchedEarthS2CPacket(entityId, true, buf.m_130242_(), buf.readFloat());
    }

    public static void handle(ScorchedEarthS2CPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ScorchedEarthClientState.accept(msg)));
        ctx.get().setPacketHandled(true);
    }
}
