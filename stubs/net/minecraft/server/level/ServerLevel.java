// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.LogicalSide;

/** A server level: its server, players and saved data; the particles it sends reach the joined client. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage(new HashMap<>());
    private BlockPos spawnPos = BlockPos.f_121853_;

    // host: a level of the server for a dimension, with a seeded random.
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        super(dimension, false, seed);
        this.server = server;
    }

    @Override public MinecraftServer m_7654_() { return server; } // getServer
    @Override public RegistryAccess m_9598_() { return server.m_206579_(); } // registryAccess
    @Override public Scoreboard m_6188_() { return server.m_129896_(); } // getScoreboard

    /** players: the server players in this level. */
    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entities()) {
            if (e instanceof ServerPlayer p && !p.m_213877_()) out.add(p);
        }
        return out;
    }

    /** getEntity by UUID, or null. */
    @Nullable
    public Entity m_8791_(UUID id) {
        return byUuid(id);
    }

    public DimensionDataStorage m_8895_() { return dataStorage; } // getDataStorage

    /**
     * Always the origin in this stub; Minecraft returns the level's stored spawn, which can be
     * moved.
     */
    public BlockPos m_220360_() { return spawnPos; } // getSharedSpawnPos

    /**
     * sendParticles: sent to each player of the level within 32 blocks; the joined client's level
     * spawns them on its next tick, as a packet arrives. Returns how many players it was sent to.
     */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
                                                    double dx, double dy, double dz, double speed) {
        Minecraft client = Minecraft.m_91087_();
        ClientLevel clientLevel = client.f_91073_;
        int sent = 0;
        for (ServerPlayer player : m_6907_()) {
            // A player at exactly 32 blocks still counts here; Minecraft measures from the center
            // of the player's block and needs under 32.
            if (player.m_20275_(x, y, z) > 32.0 * 32.0) continue;
            sent++;
            if (client.f_91074_ != null && client.f_91074_.source() == player) {
                client.execute(() -> {
                    if (client.f_91073_ == clientLevel) clientLevel.receiveParticles(particle, x, y, z, count, dx, dy, dz, speed);
                });
            }
        }
        return sent;
    }

    // host: one level tick: LevelTickEvent START, time, entity ticks, LevelTickEvent END.
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, this, () -> true));
        tickTime();
        tickEntities();
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, this, () -> true));
    }
}
