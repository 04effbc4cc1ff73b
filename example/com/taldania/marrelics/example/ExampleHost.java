package com.taldania.marrelics.example;

import com.mojang.authlib.GameProfile;
import com.taldania.marrelics.network.ModNetwork;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.GameData;
import net.minecraftforge.registries.IForgeRegistry;

/**
 * The host's part, and no more: the stand-in game (a server with one level and one player, and the
 * integrated client), the mod loaded by the Forge stand-in, then 20 ticks a second, running each
 * command line typed on standard input as the player, until "stop".
 */
public final class ExampleHost {

    /** A started game: its server, level, player and the integrated client joined to it. */
    public record Game(MinecraftServer server, ServerLevel level, ServerPlayer player, Minecraft client) {
        /** One tick of the server, then one of the client. */
        public void tick() {
            server.tick();
            client.tick();
        }

        /** Runs a command line as the player; the result is the command's. */
        public int run(String line) {
            // Level 4 is the highest operator permission level, so commands that need operator
            // rights run too.
            CommandSourceStack source = new CommandSourceStack(server, level, player.m_20182_(), player, 4);
            return server.m_129892_().m_230957_(source, line);
        }

        /** Leaves the client and stops the server (ServerStoppedEvent clears the mod's server state). */
        public void stop() {
            client.leave();
            server.stop();
        }
    }

    /** Half the side of the floor laid around the origin. */
    private static final int FLOOR = 48;

    private ExampleHost() {
    }

    /** Loads the mod once (later calls do nothing); configDir null keeps configs in memory. */
    public static void loadMod(Path configDir) {
        ModLoader.loadMod(configDir);
    }

    /** A fresh server, level and player, joined by the client, with the server started. */
    public static Game startGame(String playerName) {
        MinecraftServer server = new MinecraftServer(0L);
        ServerLevel level = server.m_129783_();
        // The block map is air unless set: a sandstone floor at y = -1 keeps things from falling.
        for (int x = -FLOOR; x <= FLOOR; x++) {
            for (int z = -FLOOR; z <= FLOOR; z++) {
                level.m_7731_(new BlockPos(x, -1, z), Blocks.f_50062_.m_49966_(), 3);
            }
        }
        // A name-based UUID, so the same player name gets the same id on every run.
        UUID id = UUID.nameUUIDFromBytes(playerName.getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(id, playerName));
        server.m_6846_().placeNewPlayer(player);
        Minecraft client = Minecraft.m_91087_();
        client.join(level, player, ResourceManager.classpath("assets"));
        server.start();
        return new Game(server, level, player, client);
    }

    public static void main(String[] args) throws InterruptedException {
        // The path is relative to the working directory.
        loadMod(Path.of("run", "config"));
        Game game = startGame("Dev");
        printRegistered(game);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // Lines are read on their own thread because readLine blocks; the tick loop only polls the
        // queue.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // When input ends or reading fails, a queued "stop" ends the main loop the same way a
            // typed one does.
            lines.add("stop");
        }, "stdin");
        // A daemon thread, so a readLine still blocked when main returns does not keep the JVM
        // running.
        reader.setDaemon(true);
        reader.start();

        // Fixed-rate timing: each target is 50 ms after the previous target, not after the
        // wake-up. A late tick shortens the next wait, and when the loop is behind it ticks back
        // to back with no sleep.
        long next = System.nanoTime();
        while (true) {
            // Every queued line runs before the next tick.
            for (String line; (line = lines.poll()) != null; ) {
                line = line.trim();
                if (line.isEmpty()) continue;
                if (line.equals("stop") || line.equals("/stop")) {
                    game.stop();
                    System.out.println("Stopped.");
                    return;
                }
                System.out.println("> " + line + " -> " + game.run(line));
                for (var message : game.player().receivedMessages()) System.out.println("  " + message.text().getString());
                // Cleared so the next command prints only messages received after this one.
                // Messages that arrive during ticks are printed with the next command.
                game.player().receivedMessages().clear();
            }
            game.tick();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            // The remaining wait is split into milliseconds and nanoseconds; for example,
            // 12_345_678 ns sleeps 12 ms plus 345_678 ns.
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
    }

    private static void printRegistered(Game game) {
        System.out.println("Loaded marrelics:");
        System.out.println("  items:     " + count(ForgeRegistries.ITEMS));
        System.out.println("  effects:   " + count(ForgeRegistries.MOB_EFFECTS));
        System.out.println("  entities:  " + count(ForgeRegistries.ENTITY_TYPES));
        System.out.println("  particles: " + count(ForgeRegistries.PARTICLE_TYPES));
        System.out.println("  sounds:    " + count(ForgeRegistries.SOUND_EVENTS));
        System.out.println("  tabs:      " + count(GameData.getRegistry(new ResourceLocation("creative_mode_tab"))));
        System.out.println("  packets:   " + ModNetwork.CHANNEL.messageCount());
        // This counts every root command in the dispatcher, not only the mod's own.
        System.out.println("  commands:  " + game.server().m_129892_().m_82094_().getRoot().getChildren().size());
    }

    private static long count(IForgeRegistry<?> registry) {
        // Keeps only the keys whose m_135827_ is "marrelics", so entries from other mods are not
        // counted.
        return registry.getKeys().stream().filter(id -> id.m_135827_().equals("marrelics")).count();
    }
}
