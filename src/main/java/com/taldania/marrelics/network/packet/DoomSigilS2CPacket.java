/*
 * Syncs one entity's sigil state to the client, where DoomSigilClientState.accept takes the whole
 * record. The wire form is conditional: an inactive packet carries only the entity id and the
 * active flag, so decode must test that same flag before reading anything further or it would
 * misread the stream.
 */
package com.taldania.marrelics.network.packet;

import com.taldania.marrelics.client.DoomSigilClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record DoomSigilS2CPacket(int entityId, boolean active, boolean cast,
                                 int remainingTicks, int casterId) {
    public static void encode(DoomSigilS2CPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId());
        buf.writeBoolean(msg.active());
        if (msg.active()) {
            buf.writeBoolean(msg.cast());
            buf.m_130130_(msg.remainingTicks());
            // shifted by one so that -1 (no caster) is sent as a non-negative varint
            buf.m_130130_(msg.casterId() + 1);
        }
    }

    public static DoomSigilS2CPacket decode(FriendlyByteBuf buf) {
        int entityId = buf.m_130242_();
        boolean active = buf.readBoolean();
        // An inactive packet fills cast, remainingTicks and casterId with defaults, and the
        // casterId of -1 matches the no-caster value the active path restores.
        if (!active) {
            return new DoomSigilS2CPacket(entityId, false, false, 0, -1);
        }
        boolean cast = buf.readBoolean();
        int ticks = buf.m_130242_();
        // Undoes the +1 shift from encode, so a sent 0 decodes to -1 and a sent 5 decodes to
        // caster id 4.
        return new DoomSigilS2CPacket(entityId, true, cast, ticks, buf.m_130242_() - 1);
    }

    public static void handle(DoomSigilS2CPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> DoomSigilClientState.accept(msg)));
        ctx.get().setPacketHandled(true);
    }
}
