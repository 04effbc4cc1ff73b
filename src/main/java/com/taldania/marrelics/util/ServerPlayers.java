/*
 * Finds a ServerPlayer by UUID through the server of a given level.
 */
package com.taldania.marrelics.util;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class ServerPlayers {

    private ServerPlayers() {}

    @Nullable
    public static ServerPlayer byUuid(@Nullable Level anchor, @Nullable UUID id) {
        // Returns null for a null level or id, or when m_7654_ yields no server; otherwise it
        // returns the lookup's own result, which may be null.
        if (anchor == null || id == null) return null;
        MinecraftServer server = anchor.m_7654_();
        return server == null ? null : server.m_6846_().m_11259_(id);
    }
}
