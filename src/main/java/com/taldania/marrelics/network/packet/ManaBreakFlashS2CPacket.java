/*
 * Runs a short particle flash around an entity on the client. handle records the entity id with a
 * count of 10 in a static map. Each call to tick lowers every count and emits one particle per
 * remaining entry near its entity. clear drops every pending flash.
 */
package com.taldania.marrelics.network.packet;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

public record ManaBreakFlashS2CPacket(int entityId) {

    private static final Map<Integer, Integer> FLASH_TICKS = new HashMap<>();

    public static void encode(ManaBreakFlashS2CPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.entityId());
    }

    public static ManaBreakFlashS2CPacket decode(FriendlyByteBuf buf) {
        return new ManaBreakFlashS2CPacket(buf.readInt());
    }

    public static void handle(ManaBreakFlashS2CPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // A repeat packet for the same entity resets its count to 10 rather than adding to it.
            FLASH_TICKS.put(msg.entityId(), 10);
        });
        ctx.get().setPacketHandled(true);
    }

    public static void tick() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;

        // The map is copied and then cleared, so tick can re-add entries while it loops over the
        // copy. An entry whose count reaches 0 is simply not re-added.
        Map<Integer, Integer> entries = new HashMap<>(FLASH_TICKS);
        FLASH_TICKS.clear();

        for (var entry : entries.entrySet()) {
            int entityId = entry.getKey();
            // Starting from 10, an entity gets particles on 9 calls, with counts 9 down to 1, and
            // the 10th call drops it. An entity the level can't find keeps counting down but gets
            // no particles.
            int ticks = entry.getValue() - 1;
            if (ticks > 0) {
                Entity entity = level.m_6815_(entityId);
                if (entity != null) {
                    double x = entity.m_20185_();
                    double y = entity.m_20186_() + entity.m_20206_() * 0.5;
                    double z = entity.m_20189_();
                    level.m_7106_(ParticleTypes.f_123745_,
                            x + (Math.random() - 0.5) * 0.6, y + (Math.random() - 0.5) * 1.0, z + (Math.random() - 0.5) * 0.6,
                            0, 0.02, 0);
                }
                FLASH_TICKS.put(entityId, ticks);
            }
        }
    }

    public static void clear() {
        FLASH_TICKS.clear();
    }
}
