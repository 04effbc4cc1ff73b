// Stand-in for Vampirism (not served here): only the members this mod calls.
package de.teamlapen.vampirism.api.event;

import de.teamlapen.vampirism.api.entity.player.vampire.IVampirePlayer;
import de.teamlapen.vampirism.api.entity.vampire.IVampire;
import de.teamlapen.vampirism.entity.vampire.DrinkBloodContext;

import net.minecraftforge.eventbus.api.Event;

/** Posted on the Forge bus when a vampire drinks blood. */
public abstract class BloodDrinkEvent extends Event {
    private final IVampire vampire;
    private final int amount;

    protected BloodDrinkEvent(IVampire vampire, int amount) {
        this.vampire = vampire;
        this.amount = amount;
    }

    /** The drinking vampire. */
    public IVampire getVampire() {
        return vampire;
    }

    /** Blood drunk. */
    public int getAmount() {
        return amount;
    }

    /** A vampire player drinks blood. */
    public static class PlayerDrinkBloodEvent extends BloodDrinkEvent {
        // Posted by VampirePlayer.drinkBlood.
        public PlayerDrinkBloodEvent(IVampirePlayer vampire, int amount, DrinkBloodContext context) {
            super(vampire, amount);
        }
    }
}
