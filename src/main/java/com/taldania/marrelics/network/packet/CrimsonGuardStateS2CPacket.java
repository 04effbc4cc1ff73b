/*
 * Server-to-client switch for an entity's crimson guard visual, addressed by UUID rather than by
 * numeric id. On the client's main thread it stores the boolean in the entity's persistent data
 * under crimson_guard_visual. It tries the level's m_46003_ lookup first and otherwise compares
 * each entity from m_104735_ against the UUID; if nothing matches, the update is ignored.
 */
package com.taldania.marrelics.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class CrimsonGuardStateS2CPacket {
    private final UUID entityId;
    private final boolean active;

    public CrimsonGuardStateS2CPacket(UUID entityId, boolean active) {
        this.entityId = entityId;
        this.active = active;
    }

    public static void encode(CrimsonGuardStateS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.entityId);
        buffer.writeBoolean(packet.active);
    }

    public static CrimsonGuardStateS2CPacket decode(FriendlyByteBuf buffer) {
        return new CrimsonGuardStateS2CPacket(buffer.m_130259_(), buffer.readBoolean());
    }

    public static void handle(CrimsonGuardStateS2CPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                    Minecraft mc = Minecraft.m_91087_();
                    // If f_91073_ is null, there is nowhere to look, so the update is dropped.
                    if (mc.f_91073_ == null) return;

                    Player player = mc.f_91073_.m_46003_(packet.entityId);
                    if (player != null) {
                        player.getPersistentData().m_128379_("crimson_guard_visual", packet.active);
                        // Returning here skips the entity scan once a match has been found.
                        return;
                    }

                    // This is a linear scan: the first entity whose UUID matches gets the flag,
                    // and the loop stops.
                    for (Entity entity : mc.f_91073_.m_104735_()) {
                        if (entity.m_20148_().equals(packet.entityId)) {
                            entity.getPersistentData().m_128379_("crimson_guard_visual", packet.active);
                            break;
                        }
                    }
                })
        );
        ctx.get().setPacketHandled(true);
    }
}
