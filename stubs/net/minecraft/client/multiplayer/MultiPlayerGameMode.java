// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;

/** The local player's game mode, as the client sees it. */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    /** host: made by the integrated client. */
    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** canHurtPlayer: survival or adventure (not creative, not spectator). */
    public boolean m_105205_() {
        return minecraft.f_91074_ != null && !minecraft.f_91074_.m_5833_() && !minecraft.f_91074_.m_7500_();
    }
}
