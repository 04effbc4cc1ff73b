// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/** A parsed target: @s, @p, @a, @r or a player name. */
public class EntitySelector {
    private final String selector;

    public EntitySelector(String selector) {
        this.selector = selector;
    }

    /** findPlayers: the players the selector names for the source. */
    public List<ServerPlayer> m_121166_(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> all = new ArrayList<>(source.m_81377_().m_6846_().m_11314_());
        List<ServerPlayer> out = new ArrayList<>();
        switch (selector) {
            case "@s" -> {
                if (source.m_81373_() instanceof ServerPlayer p) out.add(p);
            }
            case "@a" -> out.addAll(all);
            case "@p" -> all.stream()
                    .filter(p -> p.m_9236_() == source.m_81372_())
                    .min(Comparator.comparingDouble(p -> p.m_20238_(source.m_81371_())))
                    .ifPresent(out::add);
            case "@r" -> {
                if (!all.isEmpty()) out.add(all.get(source.m_81372_().f_46441_.m_188503_(all.size())));
            }
            default -> {
                ServerPlayer p = source.m_81377_().m_6846_().m_11255_(selector);
                if (p != null) out.add(p);
            }
        }
        if (out.isEmpty()) throw new CommandSyntaxException("No player was found");
        return out;
    }
}
