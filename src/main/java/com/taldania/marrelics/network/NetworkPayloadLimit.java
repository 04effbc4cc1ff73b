package com.taldania.marrelics.network;

import com.taldania.marrelics.MARRelicsMod;
import com.taldania.marrelics.config.ModConfig;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/**
 * The raised limit is used when the option is on, and also when the config has not loaded yet.
 */
public final class NetworkPayloadLimit {

    /**
     * Vanilla's limit for serverbound (client -> server) custom payloads. Exceeding it disconnects
     * the sender with "Payload may not be larger than 32767 bytes".
     */
    public static final int VANILLA_SERVERBOUND_LIMIT = 32767;

    /** 1 MiB. */
    public static final int RAISED_LIMIT = 1 << 20;

    /**
     * The set is concurrent because reports can come from several network threads at once.
     */
    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();
    private static volatile boolean applied = false;

    private NetworkPayloadLimit() {
    }

    /** Marks that MARRelics' own raised limit is in effect. */
    public static void noteApplied() {
        applied = true;
    }

    /**
     * The limit to install on the packet decoder. Unchanged when the option is off.
     */
    public static int serverboundLimit(int vanilla) {
        return isEnabled() ? RAISED_LIMIT : vanilla;
    }

    /**
     * Logs a warning the first time a channel delivers a payload bigger than vanilla's limit.
     */
    public static void reportIfOversized(ResourceLocation channel, FriendlyByteBuf payload) {
        // Payloads at or under 32767 bytes would pass vanilla anyway, so they are never reported.
        if (channel == null || payload == null) return;
        int size = payload.readableBytes();
        if (size <= VANILLA_SERVERBOUND_LIMIT) return;

        // Reported once per channel so the log is not flooded.
        if (!REPORTED.add(channel.toString())) return;

        // If noteApplied was never called, someone else raised the limit and the message says so.
        String who = applied
                ? "MARRelics is allowing it (config raiseServerboundPayloadLimit)"
                : "Another mod raised the cap first, so MARRelics' own option does not apply here";
        MARRelicsMod.LOGGER.warn("Channel '{}' sent a {}-byte serverbound custom payload, over vanilla's {}-byte limit. {}; without that the sender would be disconnected with \"Payload may not be larger than {} bytes\".",
                channel, size, VANILLA_SERVERBOUND_LIMIT, who, VANILLA_SERVERBOUND_LIMIT);
    }

    private static boolean isEnabled() {
        try {
            return ModConfig.RAISE_SERVERBOUND_PAYLOAD_LIMIT.get();
        } catch (IllegalStateException ignored) {
            // Config not loaded yet: treat the raise as enabled.
            return true;
        }
    }
}
