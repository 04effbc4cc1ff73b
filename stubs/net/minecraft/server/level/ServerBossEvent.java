// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.server.level;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.world.BossEvent;

/** A boss bar shown to the players tracking it. */
public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();

    // host: a bar with no players.
    public ServerBossEvent() {
    }

    /**
     * Sends players no update, unlike Minecraft.
     */
    public void m_8321_(boolean visible) { f_146634_ = visible; } // setVisible
    public void m_7706_() { players.clear(); } // removeAllPlayers
}
