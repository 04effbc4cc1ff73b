// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.world.capabilities.entitypatch.player;

import net.minecraft.world.entity.player.Player;

import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** Epic Fight's data of a player: whether it is in Epic Fight (battle) mode or vanilla mode. */
public class PlayerPatch<T extends Player> extends LivingEntityPatch<T> {
    private boolean epicFightMode;

    public boolean isEpicFightMode() {
        return epicFightMode;
    }

    // host: switches between Epic Fight mode (true) and vanilla mode (false, the start).
    public void setEpicFightMode(boolean epicFightMode) {
        this.epicFightMode = epicFightMode;
    }
}
