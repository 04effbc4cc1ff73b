// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.entity.boss.enderdragon.phases;

/** The dragon's current phase. */
public interface DragonPhaseInstance {
    /** isSitting */
    boolean m_7080_();

    /** getPhase */
    EnderDragonPhase<? extends DragonPhaseInstance> m_7309_();
}
