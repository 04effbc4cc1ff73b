// Stand-in for Werewolves (not served here): only the members this mod calls.
package de.teamlapen.werewolves.entities.player.werewolf;

import de.teamlapen.werewolves.api.entities.werewolf.WerewolfForm;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.world.entity.player.Player;

/** A player's werewolf data: the form the player is in (null while untransformed). */
public class WerewolfPlayer {
    private static final Map<Player, WerewolfPlayer> ALL = new WeakHashMap<>();

    private WerewolfForm form;

    /** The werewolf data of a player; every player has one, untransformed until a form is set. */
    public static synchronized Optional<WerewolfPlayer> getOptEx(Player player) {
        return Optional.of(ALL.computeIfAbsent(player, p -> new WerewolfPlayer()));
    }

    /** The current form, or null while untransformed. */
    public WerewolfForm getForm() {
        return form;
    }

    // host: puts the player into a form (null: untransformed).
    public void setForm(WerewolfForm form) {
        this.form = form;
    }
}
