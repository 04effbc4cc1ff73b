package com.taldania.marrelics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldania.marrelics.config.ModConfig;
import com.taldania.marrelics.network.NetworkPayloadLimit;

import io.netty.buffer.Unpooled;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

/**
 * J04: what the payload-size mixin calls. With the config on the serverbound limit is 1 MiB, off it
 * stays vanilla's; a payload over vanilla's limit is reported once per channel.
 */
class J04PayloadLimitTest extends ModTestBase {

    @Test
    void j04_limitFollowsTheConfigAndOversizedPayloadsAreReportedOncePerChannel() {
        // 1 << 20 is 1,048,576 bytes. The argument is vanilla's limit, and the result replaces it.
        assertEquals(1 << 20, NetworkPayloadLimit.serverboundLimit(32767));
        ModConfig.RAISE_SERVERBOUND_PAYLOAD_LIMIT.set(false);
        try {
            assertEquals(32767, NetworkPayloadLimit.serverboundLimit(32767));
        } finally {
            // The option is switched back on, since the rest of the run expects the raised limit.
            ModConfig.RAISE_SERVERBOUND_PAYLOAD_LIMIT.set(true);
        }

        // The mixin notes its own raise when the limit it installs is above vanilla's.
        NetworkPayloadLimit.noteApplied();
        ResourceLocation big = new ResourceLocation("j04", "big");
        String log = logged(() -> {
            // The 40,000-byte payload is reported. The 50,000-byte one on the same channel is not.
            // 32,767 bytes, exactly vanilla's limit, is allowed silently. 32,768, one byte over,
            // is reported.
            NetworkPayloadLimit.reportIfOversized(big, payload(40_000));
            NetworkPayloadLimit.reportIfOversized(big, payload(50_000));
            NetworkPayloadLimit.reportIfOversized(new ResourceLocation("j04", "small"), payload(32767));
            NetworkPayloadLimit.reportIfOversized(new ResourceLocation("j04", "other"), payload(32768));
        });
        assertEquals(1, count(log, "'j04:big' sent a 40000-byte"), log);
        assertEquals(0, count(log, "50000-byte"), log);
        assertEquals(0, count(log, "j04:small"), log);
        assertEquals(1, count(log, "'j04:other' sent a 32768-byte"), log);
        assertTrue(log.contains("MARRelics is allowing it"), log);
    }

    private static FriendlyByteBuf payload(int bytes) {
        // The buffer is all zeros, because only its size is judged.
        return new FriendlyByteBuf(Unpooled.wrappedBuffer(new byte[bytes]));
    }

    /** What the mod's logger wrote to standard error while the action ran (slf4j-simple). */
    private static String logged(Runnable action) {
        // The previous stream is kept so it is restored even if the action throws.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush makes every write reach the buffer before it is read.
        System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setErr(err);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static int count(String text, String part) {
        int n = 0;
        // The search resumes one character after each hit, so overlapping matches are counted too.
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) n++;
        return n;
    }
}
