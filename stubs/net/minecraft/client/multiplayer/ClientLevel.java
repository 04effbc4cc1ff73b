// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;

/**
 * The client's level. It mirrors the server level in the same JVM: its entities are the server
 * level's entities by id, with the local player standing in for its server player; game time
 * and dimension are the server level's. Particles go to the particle engine, sounds are recorded.
 */
public class ClientLevel extends Level {
    private final Level server;
    private final ParticleEngine particles;
    private LocalPlayer localPlayer;

    /** host: the client level mirroring a server level. */
    public ClientLevel(Level server, ParticleEngine particles) {
        super(server.m_46472_(), true, System.nanoTime());
        this.server = server;
        this.particles = particles;
    }

    /** host: sets the local player (it replaces its server player in every lookup). */
    public void setLocalPlayer(LocalPlayer player) {
        this.localPlayer = player;
    }

    private Entity mirror(Entity entity) {
        return localPlayer != null && entity == localPlayer.source() ? localPlayer : entity;
    }

    private List<Entity> mirrored() {
        List<Entity> out = new ArrayList<>();
        for (Entity entity : server.entities()) {
            out.add(mirror(entity));
        }
        return out;
    }

    @Override
    public List<Entity> entities() {
        return mirrored();
    }

    /** entitiesForRendering. */
    public Iterable<Entity> m_104735_() {
        return mirrored();
    }

    @Override
    public Entity m_6815_(int id) {
        Entity entity = server.m_6815_(id);
        return entity == null ? null : mirror(entity);
    }

    @Override
    public Player m_46003_(UUID id) {
        Player player = server.m_46003_(id);
        return player == null ? null : (Player) mirror(player);
    }

    @Override
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : mirrored()) {
            if (type.isInstance(e) && !e.m_213877_() && e.m_20191_().m_82381_(box)) {
                T t = type.cast(e);
                if (filter.test(t)) {
                    out.add(t);
                }
            }
        }
        return out;
    }

    @Override
    public long m_46467_() {
        return server.m_46467_();
    }

    @Override
    public MinecraftServer m_7654_() {
        return null;
    }

    @Override
    public RegistryAccess m_9598_() {
        return server.m_9598_();
    }

    /** players: the local player. */
    @Override
    public List<AbstractClientPlayer> m_6907_() {
        // Only the local player is listed; the real client level lists every client player it
        // holds.
        List<AbstractClientPlayer> players = new ArrayList<>();
        if (localPlayer != null) {
            players.add(localPlayer);
        }
        return players;
    }

    @Override
    public Scoreboard m_6188_() {
        return server.m_6188_();
    }

    /** getSkyDarken: 1 by day, 0.2 at night. */
    public float m_104805_(float partialTick) {
        // The real value eases from 0.2 to 1 with time of day and drops in rain or thunder.
        return server.m_46461_() ? 1.0F : 0.2F;
    }

    /** addParticle: made by the particle engine through the registered provider. */
    @Override
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        particles.createParticle(particle, this, x, y, z, dx, dy, dz);
    }

    /**
     * host: particles the server sent. A count of 0 makes one particle moving by delta x speed;
     * otherwise count particles, spread around the point by delta (gaussian), each moving at random
     * up to about speed.
     */
    public void receiveParticles(ParticleOptions particle, double x, double y, double z, int count,
                                 double dx, double dy, double dz, double speed) {
        if (count == 0) {
            m_7106_(particle, x, y, z, dx * speed, dy * speed, dz * speed);
            return;
        }
        for (int i = 0; i < count; i++) {
            m_7106_(particle, x + f_46441_.m_188583_() * dx, y + f_46441_.m_188583_() * dy, z + f_46441_.m_188583_() * dz,
                    f_46441_.m_188583_() * speed, f_46441_.m_188583_() * speed, f_46441_.m_188583_() * speed);
        }
    }

    /** playLocalSound: recorded in sounds(). */
    @Override
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
                        boolean distanceDelay) {
        // Nothing is played and distanceDelay is ignored, unlike the real client level.
        sounds().add(new PlayedSound(sound, source, new Vec3(x, y, z), volume, pitch));
    }
}
