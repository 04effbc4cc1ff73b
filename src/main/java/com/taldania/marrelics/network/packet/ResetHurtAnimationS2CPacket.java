/*
 * Tells the client to zero two hurt-animation fields on one living entity, found by its numeric id
 * in the current client level.
 */
package com.taldania.marrelics.network.packet;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.network.NetworkEvent;

public record ResetHurtAnimationS2CPacket(int entityId) {
    public static void encode(ResetHurtAnimationS2CPacket msg, FriendlyByteBuf buf) {
        // This is a fixed four-byte int, unlike the id fields in the sibling packets, so decode
        // must read it back with readInt.
        buf.writeInt(msg.entityId());
    }

    public static ResetHurtAnimationS2CPacket decode(FriendlyByteBuf buf) {
        return new ResetHurtAnimationS2CPacket(buf.readInt());
    }

    public static void handle(ResetHurtAnimationS2CPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            // With no client level loaded, for example before joining a world, there is nothing to
            // look the entity up in.
            if (level == null) return;

            Entity entity = level.m_6815_(msg.entityId());
            // An unknown id or an entity that is not living is ignored without any error.
            if (entity instanceof LivingEntity living) {
                living.f_20916_ = 0; // Сбрасываем таймер анимации урона на клиенте
                living.f_20917_ = 0;
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
