/*
 * Syncs a cloud tied to an owner UUID. encode writes the owner and active flag, then three doubles
 * of position only when the cloud is active. decode rebuilds the record, and handle hands it to
 * ShadowDanceCloudClientState on the client's main thread.
 */
package com.taldania.marrelics.network.packet;

import com.taldania.marrelics.client.ShadowDanceCloudClientState;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ShadowDanceCloudS2CPacket(UUID owner, Vec3 position, boolean active) {
    public static void encode(ShadowDanceCloudS2CPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.owner()); buf.writeBoolean(msg.active());
        // position is never read when the cloud is inactive, so an inactive packet can be encoded
        // with any position value, and none of it goes on the wire.
        if (msg.active()) { buf.writeDouble(msg.position().f_82479_); buf.writeDouble(msg.position().f_82480_); buf.writeDouble(msg.position().f_82481_); }
    }
    public static ShadowDanceCloudS2CPacket decode(FriendlyByteBuf buf) {
        UUID owner = buf.m_130259_(); boolean active = buf.readBoolean();
        // An inactive packet decodes with Vec3.f_82478_ as its position, not the value the server
        // held.
        Vec3 position = active ? new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()) : Vec3.f_82478_;
        return new ShadowDanceCloudS2CPacket(owner, position, active);
    }
    public static void handle(ShadowDanceCloudS2CPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ShadowDanceCloudClientState.accept(msg)));
        ctx.get().setPacketHandled(true);
    }
}
