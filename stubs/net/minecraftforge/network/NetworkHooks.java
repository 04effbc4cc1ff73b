// Stand-in for Forge 1.20.1 (not served here): only the members this mod calls.
package net.minecraftforge.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;

public class NetworkHooks {
    /**
     * Forge's spawn packet for a modded entity. No spawn packets travel here (the client mirrors
     * the server level's entities directly, as Entity.m_5654_ says), so there is none to build.
     */
    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
        return null;
    }
}
