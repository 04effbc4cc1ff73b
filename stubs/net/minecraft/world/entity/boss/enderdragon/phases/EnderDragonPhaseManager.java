// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.entity.boss.enderdragon.phases;

/** Holds the dragon's current phase. */
public class EnderDragonPhaseManager {
    private DragonPhaseInstance current = EnderDragonPhase.HOLDING_PATTERN.createInstance();

    // internal: each EnderDragon owns one.
    public EnderDragonPhaseManager() {
    }

    /** getCurrentPhase */
    public DragonPhaseInstance m_31415_() {
        return current;
    }

    /** setPhase */
    public void m_31416_(EnderDragonPhase<?> phase) {
        if (current.m_7309_() != phase) {
            // Unlike Minecraft, no phase end or begin runs.
            current = phase.createInstance();
        }
    }
}
