// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Who runs a command: server, level, position, entity (null for the console) and permission
 * level. Feedback goes to the player, or to standard output for the console, and is kept.
 */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    @Nullable private final Entity entity;
    private final int permission;
    private final List<Component> messages = new ArrayList<>();

    // host: a source (use MinecraftServer.m_129893_() for the console).
    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, @Nullable Entity entity, int permission) {
        this.server = server;
        this.level = level;
        this.position = position;
        this.entity = entity;
        this.permission = permission;
    }

    public boolean m_6761_(int level) { return permission >= level; } // hasPermission
    @Nullable public Entity m_81373_() { return entity; } // getEntity
    public MinecraftServer m_81377_() { return server; } // getServer
    public ServerLevel m_81372_() { return level; } // getLevel
    public Vec3 m_81371_() { return position; } // getPosition

    /** getPlayerOrException */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /** sendSuccess: the feedback (the broadcast flag is ignored). */
    public void m_288197_(Supplier<Component> message, boolean broadcast) {
        send(message.get());
    }

    /** sendFailure */
    public void m_81352_(Component message) {
        // 1.20.1 styles failures red before sending, but here they go unchanged.
        send(message);
    }

    private void send(Component message) {
        messages.add(message);
        if (entity instanceof ServerPlayer p) p.m_213846_(message);
        else if (entity == null) System.out.println(message.getString());
    }

    // host: the feedback sent to this source.
    public List<Component> messages() {
        return messages;
    }
}
