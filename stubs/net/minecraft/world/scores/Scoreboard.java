// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;

/** A level's teams, and which team each scoreboard name (player name or entity UUID) is on. */
public class Scoreboard {
    private final Map<String, PlayerTeam> teamsByName = new HashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    // internal: the level (MC-WORLD) makes one.
    public Scoreboard() {
    }

    /** getPlayerTeam: the team with this name, or null. */
    @Nullable
    public PlayerTeam m_83489_(String name) {
        return teamsByName.get(name);
    }

    /** addPlayerTeam: a new team (the name must be free). */
    public PlayerTeam m_83492_(String name) {
        if (teamsByName.containsKey(name)) {
            throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        }
        PlayerTeam team = new PlayerTeam(name);
        teamsByName.put(name, team);
        return team;
    }

    /** addPlayerToTeam: moves the name onto the team. */
    public boolean m_6546_(String player, PlayerTeam team) {
        PlayerTeam old = teamsByPlayer.get(player);
        if (old != null) old.players.remove(player);
        teamsByPlayer.put(player, team);
        team.players.add(player);
        return true;
    }

    /** removePlayerFromTeam */
    public void m_6519_(String player, PlayerTeam team) {
        if (teamsByPlayer.get(player) != team) {
            throw new IllegalStateException("Player is either on another team or not on any team. Cannot remove from team '" + team + "'.");
        }
        teamsByPlayer.remove(player);
        team.players.remove(player);
    }

    // internal: the team a scoreboard name is on (Entity.m_5647_).
    @Nullable
    public PlayerTeam getPlayersTeam(String player) {
        return teamsByPlayer.get(player);
    }
}
