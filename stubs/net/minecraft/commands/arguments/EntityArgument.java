// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

/** A player target argument: @s, @p, @a, @r or a name. */
public class EntityArgument implements ArgumentType<EntitySelector> {
    private EntityArgument() {
    }

    /** players */
    public static EntityArgument m_91470_() {
        return new EntityArgument();
    }

    /** getPlayers */
    public static Collection<ServerPlayer> m_91477_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return ctx.getArgument(name, EntitySelector.class).m_121166_(ctx.getSource());
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        StringBuilder token = new StringBuilder();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            token.append('@');
        }
        token.append(reader.readUnquotedString());
        String s = token.toString();
        // Only a bare @s, @p, @a, @r or a name parses here, while the game also takes bracketed
        // selector arguments such as @a[distance=..5] and UUIDs.
        if (s.isEmpty() || s.equals("@") || (s.startsWith("@") && !s.matches("@[spar]"))) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Invalid entity selector: " + s);
        }
        return new EntitySelector(s);
    }
}
