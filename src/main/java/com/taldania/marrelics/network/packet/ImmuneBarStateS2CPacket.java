/*
 * Holds client-side immune-bar state per player. A packet sets the active flag, and tick raises a
 * growth value toward 1 while the player is active, or lowers a shrink value toward 0 once they
 * are not. All state lives in three static concurrent maps keyed by UUID, which handle updates on
 * the main thread and the getters, setters and clearAll read or reset.
 */
package com.taldania.marrelics.network.packet;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record ImmuneBarStateS2CPacket(UUID playerId, boolean active) {

    private static final Map<UUID, Boolean> STATES = new ConcurrentHashMap<>();
    private static final Map<UUID, Float> GROWTH = new ConcurrentHashMap<>();
    private static final Map<UUID, Float> SHRINK = new ConcurrentHashMap<>();

    public static void encode(ImmuneBarStateS2CPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.playerId());
        buf.writeBoolean(msg.active());
    }

    public static ImmuneBarStateS2CPacket decode(FriendlyByteBuf buf) {
        return new ImmuneBarStateS2CPacket(buf.m_130259_(), buf.readBoolean());
    }

    public static void handle(ImmuneBarStateS2CPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            STATES.put(msg.playerId(), msg.active());
            // Activation restarts growth at 0 and cancels any shrink still running.
            if (msg.active()) {
                GROWTH.put(msg.playerId(), 0.0f);
                SHRINK.put(msg.playerId(), 0.0f);
            } else {
                // Shrink starts from the current growth only if growth had risen above 0. For
                // example, growth 0.6 gives shrink 0.6, which tick lowers by 0.05 per call to 0 in
                // about 12 calls.
                if (STATES.containsKey(msg.playerId()) && GROWTH.getOrDefault(msg.playerId(), 0.0f) > 0.0f) {
                    SHRINK.put(msg.playerId(), GROWTH.getOrDefault(msg.playerId(), 1.0f));
                }
                GROWTH.put(msg.playerId(), 0.0f);
            }
        });
        ctx.get().setPacketHandled(true);
    }

    public static boolean isActive(UUID playerId) {
        return STATES.getOrDefault(playerId, false);
    }

    public static float getGrowth(UUID playerId) {
        return GROWTH.getOrDefault(playerId, 0.0f);
    }

    public static float getShrink(UUID playerId) {
        return SHRINK.getOrDefault(playerId, 0.0f);
    }

    public static void setGrowth(UUID playerId, float value) {
        GROWTH.put(playerId, value);
    }

    public static void setShrink(UUID playerId, float value) {
        SHRINK.put(playerId, value);
    }

    public static void tick() {
        for (var entry : STATES.entrySet()) {
            UUID id = entry.getKey();
            if (entry.getValue()) {
                float g = GROWTH.getOrDefault(id, 0.0f);
                if (g < 1.0f) {
                    // Each call adds 0.05 and caps the value at 1, so growth starting at 0 reaches
                    // full in about 20 calls.
                    g = Math.min(1.0f, g + 0.05f);
                    GROWTH.put(id, g);
                }
            } else {
                float s = SHRINK.getOrDefault(id, 0.0f);
                if (s > 0.0f) {
                    s = Math.max(0.0f, s - 0.05f);
                    SHRINK.put(id, s);
                }
            }
        }
    }

    public static void clearAll() {
        STATES.clear();
        GROWTH.clear();
        SHRINK.clear();
    }
}
