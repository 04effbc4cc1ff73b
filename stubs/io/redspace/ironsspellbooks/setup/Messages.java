// Stand-in for Iron's Spells 'n Spellbooks (not served here): only the members this mod calls.
package io.redspace.ironsspellbooks.setup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

/** Iron's Spells' network channel; messages sent to a player are kept in order (no client of that mod runs here). */
public class Messages {
    private static final List<Sent> SENT = new CopyOnWriteArrayList<>();

    // host: one message sent to a player.
    public record Sent(Object message, ServerPlayer player) {}

    /** Sends a message to one player (looked up by the mod through reflection as (Object, ServerPlayer)). */
    public static void sendToPlayer(Object message, ServerPlayer player) {
        // Kept here; Iron's Spells sends it to the player.
        SENT.add(new Sent(message, player));
    }

    // host: every message sent so far, oldest first.
    public static List<Sent> sent() {
        return SENT;
    }
}
