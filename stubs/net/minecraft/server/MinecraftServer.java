// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;

/**
 * The game server: its registries (damage types from data/&lt;ns&gt;/damage_type/*.json on the class
 * path plus the vanilla ones, biomes, blocks), levels (the overworld), players, scoreboard,
 * commands and tick count.
 */
public class MinecraftServer {
    // Vanilla damage types: id -> message id (their data is not on the class path here).
    private static final Map<String, String> VANILLA_DAMAGE = Map.ofEntries(
            Map.entry("in_fire", "inFire"), Map.entry("lightning_bolt", "lightningBolt"), Map.entry("on_fire", "onFire"),
            Map.entry("lava", "lava"), Map.entry("hot_floor", "hotFloor"), Map.entry("in_wall", "inWall"),
            Map.entry("cramming", "cramming"), Map.entry("drown", "drown"), Map.entry("starve", "starve"),
            Map.entry("cactus", "cactus"), Map.entry("fall", "fall"), Map.entry("fly_into_wall", "flyIntoWall"),
            Map.entry("fell_out_of_world", "outOfWorld"), Map.entry("generic", "generic"), Map.entry("magic", "magic"),
            Map.entry("wither", "wither"), Map.entry("dragon_breath", "dragonBreath"), Map.entry("freeze", "freeze"),
            Map.entry("stalagmite", "stalagmite"), Map.entry("falling_block", "fallingBlock"), Map.entry("sting", "sting"),
            Map.entry("mob_attack", "mob"), Map.entry("mob_attack_no_aggro", "mob"), Map.entry("player_attack", "player"),
            Map.entry("arrow", "arrow"), Map.entry("trident", "trident"), Map.entry("mob_projectile", "mob"),
            Map.entry("fireworks", "fireworks"), Map.entry("fireball", "fireball"), Map.entry("unattributed_fireball", "onFire"),
            Map.entry("wither_skull", "witherSkull"), Map.entry("thrown", "thrown"), Map.entry("indirect_magic", "indirectMagic"),
            Map.entry("thorns", "thorns"), Map.entry("explosion", "explosion"), Map.entry("player_explosion", "explosion.player"),
            Map.entry("sonic_boom", "sonic_boom"), Map.entry("bad_respawn_point", "badRespawnPoint"),
            Map.entry("outside_border", "outsideBorder"), Map.entry("generic_kill", "genericKill"));
    // Vanilla damage types that cost no hunger.
    private static final Set<String> NO_EXHAUSTION = Set.of("starve", "fell_out_of_world", "generic", "generic_kill",
            "magic", "indirect_magic", "wither", "outside_border", "drown", "fall", "freeze", "in_wall", "cramming");

    private final RegistryAccess registryAccess;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Scoreboard scoreboard = new Scoreboard();
    private final Commands commands = new Commands();
    private int tickCount;

    // host: a server with one overworld level (seeded with the given seed).
    public MinecraftServer(long seed) {
        Blocks.f_50016_.getClass(); // the block registry fills when Blocks loads
        this.registryAccess = new RegistryAccess(
                new MappedRegistry<>(Registries.f_268580_, MinecraftServer::loadDamageType),
                new MappedRegistry<Biome>(Registries.f_256952_, id -> new Biome()),
                BuiltInRegistries.f_256975_,
                BuiltInRegistries.f_256974_);
        levels.put(Level.f_46428_, new ServerLevel(this, Level.f_46428_, seed));
    }

    /** A damage type from data/&lt;ns&gt;/damage_type/&lt;path&gt;.json, or a vanilla one, or null. */
    @Nullable
    private static DamageType loadDamageType(ResourceLocation id) {
        String path = "data/" + id.m_135827_() + "/damage_type/" + id.m_135815_() + ".json";
        try (InputStream in = MinecraftServer.class.getClassLoader().getResourceAsStream(path)) {
            if (in != null) {
                JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                // Only message_id and exhaustion are read; Minecraft's DamageType also takes
                // scaling, effects and death message type from this file.
                return new DamageType(json.get("message_id").getAsString(), json.get("exhaustion").getAsFloat());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String vanilla = "minecraft".equals(id.m_135827_()) ? VANILLA_DAMAGE.get(id.m_135815_()) : null;
        return vanilla == null ? null : new DamageType(vanilla, NO_EXHAUSTION.contains(id.m_135815_()) ? 0.0F : 0.1F);
    }

    public RegistryAccess m_206579_() { return registryAccess; } // registryAccess
    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); } // overworld
    public Iterable<ServerLevel> m_129785_() { return levels.values(); } // getAllLevels
    @Nullable public ServerLevel m_129880_(ResourceKey<Level> key) { return levels.get(key); } // getLevel
    public int m_129921_() { return tickCount; } // getTickCount
    public PlayerList m_6846_() { return playerList; } // getPlayerList
    public Scoreboard m_129896_() { return scoreboard; } // getScoreboard
    /**
     * Always true in this stub; Minecraft returns the server's pvp setting, which can be off.
     */
    public boolean m_129799_() { return true; } // isPvpAllowed
    public Commands m_129892_() { return commands; } // host: getCommands (run command lines with it)

    // host: the console's command source (permission level 4) in the overworld.
    public CommandSourceStack m_129893_() {
        // The console source sits at the origin in this stub; Minecraft puts it at the overworld's
        // shared spawn position.
        return new CommandSourceStack(this, m_129783_(), Vec3.f_82478_, null, 4);
    }

    // host: starts the server: posts RegisterCommandsEvent with the command dispatcher.
    public void start() {
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.m_82094_()));
    }

    // host: one server tick: ServerTickEvent START, each level's tick, ServerTickEvent END.
    public void tick() {
        tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, () -> true, this));
        for (ServerLevel level : levels.values()) level.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, () -> true, this));
    }

    // host: stops the server: logs every player out, writes each level's saved data, then posts ServerStoppedEvent.
    public void stop() {
        for (ServerPlayer player : List.copyOf(playerList.m_11314_())) playerList.remove(player);
        for (ServerLevel level : levels.values()) level.m_8895_().m_78151_();
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }
}
