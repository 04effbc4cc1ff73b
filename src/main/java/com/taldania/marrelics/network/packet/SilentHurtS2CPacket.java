package com.taldania.marrelics.network.packet;

import com.taldania.marrelics.client.SilentHurtClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Tells the victim's client that its next health update comes from silent true damage, so the
 * hurt flash and shake of that update are swallowed. It carries no fields: the client applies it
 * to its own player.
 */
public record SilentHurtS2CPacket() {

    /**
     * The empty body still has to exist for the channel's encoder.
     */
    public static void encode(SilentHurtS2CPacket msg, FriendlyByteBuf buf) {
        // Nothing to write; the packet id alone is the message.
    }

    /**
     * Nothing is read, since encode wrote nothing.
     */
    public static SilentHurtS2CPacket decode(FriendlyByteBuf buf) {
        return new SilentHurtS2CPacket();
    }

    /**
     * If two packets arrive before a health update, there is still one window, so only one update
     * is swallowed.
     */
    public static void handle(SilentHurtS2CPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Arms the one-shot window that the local player's health update consumes.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> SilentHurtClientState.arm()));
        // This is marked handled at once; arm runs later on the main thread.
        ctx.get().setPacketHandled(true);
    }
}
