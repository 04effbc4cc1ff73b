// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.scores;

import java.util.LinkedHashSet;
import java.util.Set;

/** A named team of a scoreboard and the names of its members. */
public class PlayerTeam extends Team {
    private final String name;
    final Set<String> players = new LinkedHashSet<>();
    private boolean allowFriendlyFire = true;
    private boolean seeFriendlyInvisibles = true;

    PlayerTeam(String name) {
        this.name = name;
    }

    /** setAllowFriendlyFire */
    public void m_83355_(boolean allow) {
        this.allowFriendlyFire = allow;
    }

    /** setSeeFriendlyInvisibles */
    public void m_83362_(boolean see) {
        this.seeFriendlyInvisibles = see;
    }

    @Override
    public String toString() {
        return "PlayerTeam[" + name + ", " + players + "]";
    }
}
