/*
 * Server-to-client flash effect of two kinds: ECLIPSE, taken from a caster's id and current
 * position along with a charge time, or IMPACT at a given point with no entity. All seven fields
 * are written in every case, in declaration order, and decode reads them back in that order. The
 * client passes the message to ArcaneFlashClientState on its main thread.
 */
package com.taldania.marrelics.network.packet;

import com.taldania.marrelics.client.ArcaneFlashClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ArcaneFlashS2CPacket(int kind, int entityId, double x, double y, double z,
                                   float radius, int chargeTicks) {
    public static final int ECLIPSE = 0;
    public static final int IMPACT = 1;

    public static ArcaneFlashS2CPacket eclipse(Entity caster, float radius, int chargeTicks) {
        return new ArcaneFlashS2CPacket(ECLIPSE, caster.m_19879_(), caster.m_20185_(), caster.m_20186_(),
                caster.m_20189_(), radius, chargeTicks);
    }

    public static ArcaneFlashS2CPacket impact(Vec3 at, float radius) {
        // IMPACT has no entity, so it uses id -1 and a charge of 0.
        return new ArcaneFlashS2CPacket(IMPACT, -1, at.f_82479_, at.f_82480_, at.f_82481_, radius, 0);
    }

    public static void encode(ArcaneFlashS2CPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.kind());
        buf.m_130130_(msg.entityId());
        buf.writeDouble(msg.x());
        buf.writeDouble(msg.y());
        buf.writeDouble(msg.z());
        buf.writeFloat(msg.radius());
        buf.m_130130_(msg.chargeTicks());
    }

    public static ArcaneFlashS2CPacket decode(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the reads follow the write order: kind,
        // entity, x, y, z, radius, charge.
        return new ArcaneFlashS2CPacket(buf.m_130242_(), buf.m_130242_(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readFloat(), buf.m_130242_());
    }

    /**
     * The client state is updated inside enqueueWork on the client side only.
     */
    public static void handle(ArcaneFlashS2CPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ArcaneFlashClientState.accept(msg)));
        ctx.get().setPacketHandled(true);
    }
}
