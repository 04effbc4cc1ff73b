// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

/** A player on the server. Its tick is the full player tick (the host's level ticks it). */
public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_; // server

    // host: a player joining the server in the level, at the origin.
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, BlockPos.f_121853_, 0.0F, profile);
        this.f_8924_ = server;
    }

    /** serverLevel */
    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }
}
