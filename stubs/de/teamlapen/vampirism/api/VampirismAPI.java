// Stand-in for Vampirism (not served here): only the members this mod calls.
package de.teamlapen.vampirism.api;

import de.teamlapen.vampirism.api.entity.player.vampire.IVampirePlayer;
import de.teamlapen.vampirism.entity.player.vampire.VampirePlayer;

import java.util.Optional;

import net.minecraft.world.entity.player.Player;

public class VampirismAPI {
    /** The vampire side of a player; every player has one, at vampire level 0 until made a vampire. */
    public static Optional<IVampirePlayer> getVampirePlayer(Player player) {
        return Optional.of(VampirePlayer.get(player));
    }
}
