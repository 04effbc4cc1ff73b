// Stand-in for Forge 1.20.1 (not served here): only the members this mod calls.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

/** Posted on the FORGE bus once the server has stopped. */
public class ServerStoppedEvent extends Event {
    private final MinecraftServer server;

    // host: posted by the server stand-in when it stops.
    public ServerStoppedEvent(MinecraftServer server) {
        this.server = server;
    }
}
