// Stand-in for Vampirism (not served here): only the members this mod calls.
package de.teamlapen.vampirism.entity.player.vampire;

import de.teamlapen.vampirism.api.entity.player.vampire.IVampirePlayer;
import de.teamlapen.vampirism.api.event.BloodDrinkEvent;
import de.teamlapen.vampirism.entity.vampire.DrinkBloodContext;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;

/** A player's vampire level and blood (blood level 0..20). */
public class VampirePlayer implements IVampirePlayer {
    private static final int MAX_BLOOD = 20;
    private static final Map<Player, VampirePlayer> ALL = new WeakHashMap<>();

    private final Player player;
    private int level;
    private int blood;

    private VampirePlayer(Player player) {
        this.player = player;
    }

    /** The vampire data of a player, created at level 0 on first use (read by VampirismAPI). */
    public static synchronized VampirePlayer get(Player player) {
        return ALL.computeIfAbsent(player, VampirePlayer::new);
    }

    @Override
    public int getLevel() {
        return level;
    }

    // host: makes the player a vampire of this level (0: human).
    public void setLevel(int level) {
        this.level = level;
    }

    // host: the blood level, 0..20.
    public int getBloodLevel() {
        return blood;
    }

    @Override
    public void drinkBlood(int amount, float saturationMod, boolean useRemaining, DrinkBloodContext context) {
        BloodDrinkEvent.PlayerDrinkBloodEvent event = new BloodDrinkEvent.PlayerDrinkBloodEvent(this, amount, context);
        MinecraftForge.EVENT_BUS.post(event);
        // This stub ignores saturationMod, useRemaining and context; Vampirism's blood stats add
        // saturation from saturationMod.
        blood = Math.min(MAX_BLOOD, blood + Math.max(0, event.getAmount()));
    }

    @Override
    public Player getRepresentingPlayer() {
        return player;
    }
}
