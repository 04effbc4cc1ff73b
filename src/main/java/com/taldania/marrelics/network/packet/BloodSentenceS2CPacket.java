/*
 * Server-to-client update on a blood sentence between a caster and a target id, with a state of
 * casting, sealed or broken and a tick count. ticks is sent only for the non-broken states and
 * decodes as 0 for broken.
 */
package com.taldania.marrelics.network.packet;

import com.taldania.marrelics.client.BloodSentenceClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record BloodSentenceS2CPacket(int casterId, int targetId, int state, int ticks) {
    public static final int STATE_CASTING = 0;
    public static final int STATE_SEALED = 1;
    public static final int STATE_BROKEN = 2;

    public static void encode(BloodSentenceS2CPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.casterId());
        buf.m_130130_(msg.targetId());
        // writeByte keeps only the low eight bits, which is enough for states 0 to 2.
        buf.writeByte(msg.state());
        if (msg.state() != STATE_BROKEN) buf.m_130130_(msg.ticks());
    }

    public static BloodSentenceS2CPacket decode(FriendlyByteBuf buf) {
        int casterId = buf.m_130242_();
        int targetId = buf.m_130242_();
        // readByte is signed, so a value above 127 would come back negative; the defined states
        // round-trip unchanged.
        int state = buf.readByte();
        // This must use the same condition as encode, or the reader falls out of step with the
        // bytes written.
        int ticks = state == STATE_BROKEN ? 0 : buf.m_130242_();
        return new BloodSentenceS2CPacket(casterId, targetId, state, ticks);
    }

    /**
     * The update runs on the client's main thread through enqueueWork and DistExecutor.
     */
    public static void handle(BloodSentenceS2CPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> BloodSentenceClientState.accept(msg)));
        ctx.get().setPacketHandled(true);
    }
}
