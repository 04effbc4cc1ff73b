// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.LogicalSide;

/** A server level: its server, players, saved data and the particles it sent. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage(new HashMap<>());
    private final List<SentParticles> particles = new ArrayList<>();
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

    public BlockPos m_220360_() { return spawnPos; } // getSharedSpawnPos

    /** sendParticles: recorded; returns how many players it was sent to. */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
                                                    double dx, double dy, double dz, double speed) {
        particles.add(new SentParticles(particle, new Vec3(x, y, z), count, new Vec3(dx, dy, dz), speed));
        return m_6907_().size();
    }

    // host: the particles sent so far.
    public List<SentParticles> particles() {
        return particles;
    }

    // host: one level tick: LevelTickEvent START, time, entity ticks, LevelTickEvent END.
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, this, () -> true));
        tickTime();
        tickEntities();
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, this, () -> true));
    }

    /** Particles the level sent. */
    public record SentParticles(ParticleOptions particle, Vec3 pos, int count, Vec3 delta, double speed) {
    }
}
