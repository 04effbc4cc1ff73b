// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Tells the client an entity appeared: its id, UUID, position and velocity. */
public class ClientboundAddEntityPacket implements Packet<ClientGamePacketListener> {
    private final double xa;
    private final double ya;
    private final double za;

    public ClientboundAddEntityPacket(Entity entity) {
        Vec3 v = entity.m_20184_();
        // Exact; vanilla clamps to ±3.9, rounds to 1/8000.
        this.xa = v.f_82479_;
        this.ya = v.f_82480_;
        this.za = v.f_82481_;
    }

    public double m_131503_() { return xa; } // getXa
    public double m_131504_() { return ya; } // getYa
    public double m_131505_() { return za; } // getZa
}
