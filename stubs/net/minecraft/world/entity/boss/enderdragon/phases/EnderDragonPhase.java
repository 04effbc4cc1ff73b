// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.entity.boss.enderdragon.phases;

/** A named phase of the dragon fight. */
public class EnderDragonPhase<T extends DragonPhaseInstance> {
    /** HOLDING_PATTERN, the dragon's default phase (the mod never names it). */
    static final EnderDragonPhase<DragonPhaseInstance> HOLDING_PATTERN = new EnderDragonPhase<>("HoldingPattern", false);
    public static final EnderDragonPhase<DragonPhaseInstance> f_31386_ = new EnderDragonPhase<>("Dying", false); // DYING

    private final String name;
    private final boolean sitting;

    private EnderDragonPhase(String name, boolean sitting) {
        this.name = name;
        this.sitting = sitting;
    }

    /**
     * Minecraft builds a behaviour class for each phase; these instances only report their phase
     * and sitting flag.
     */
    DragonPhaseInstance createInstance() {
        EnderDragonPhase<?> self = this;
        return new DragonPhaseInstance() {
            @Override
            public boolean m_7080_() {
                return sitting;
            }

            @Override
            public EnderDragonPhase<? extends DragonPhaseInstance> m_7309_() {
                return self;
            }
        };
    }

    @Override
    public String toString() {
        return name;
    }
}
