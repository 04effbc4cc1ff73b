// Stand-in for Vampirism (not served here): only the members this mod calls.
package de.teamlapen.vampirism.api.entity.player.vampire;

import de.teamlapen.vampirism.api.entity.vampire.IVampire;
import de.teamlapen.vampirism.entity.vampire.DrinkBloodContext;

import net.minecraft.world.entity.player.Player;

/** A player's vampire data. */
public interface IVampirePlayer extends IVampire {
    /** Vampire level; 0 means not a vampire. */
    int getLevel();

    /** Adds blood to the player's blood stats (posts BloodDrinkEvent.PlayerDrinkBloodEvent). */
    void drinkBlood(int amount, float saturationMod, boolean useRemaining, DrinkBloodContext context);

    Player getRepresentingPlayer();
}
