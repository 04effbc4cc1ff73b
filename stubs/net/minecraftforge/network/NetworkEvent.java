// Stand-in for Forge 1.20.1 (not served here): only the members this mod calls.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

/** Network events; here only the context handed to message handlers. */
public class NetworkEvent {
    /** Where a message arrived: its direction and, on the server, the player who sent it. */
    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private boolean packetHandled;

        // host: a context for a message arriving on the client (sender null) or on the server.
        public Context(NetworkDirection direction, ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        /**
         * Runs work on the main thread of the receiving side: on the client it is queued on the
         * client (run by its next tick) unless already on it; on the server, which the host runs on its own thread, it
         * runs at once.
         */
        public CompletableFuture<Void> enqueueWork(Runnable runnable) {
            // Work enqueued from the client's main thread runs at once, as Forge does.
            if (direction == NetworkDirection.PLAY_TO_CLIENT && !Minecraft.m_91087_().m_18695_()) {
                CompletableFuture<Void> done = new CompletableFuture<>();
                Minecraft.m_91087_().execute(() -> {
                    try {
                        runnable.run();
                        done.complete(null);
                    } catch (RuntimeException | Error e) {
                        done.completeExceptionally(e);
                        throw e;
                    }
                });
                return done;
            }
            runnable.run();
            return CompletableFuture.completedFuture(null);
        }

        /**
         * The flag is only stored in this stub; Forge reads it back after dispatch.
         */
        public void setPacketHandled(boolean packetHandled) {
            this.packetHandled = packetHandled;
        }

        /** The player who sent a serverbound message (null on the client). */
        public ServerPlayer getSender() {
            return sender;
        }
    }
}
