// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.damagesource;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.LivingEntity;

/** The damage a living entity has taken recently (for death messages and kill credit). */
public class CombatTracker {
    private final LivingEntity mob;
    private final List<Entry> entries = new ArrayList<>();

    /** One recorded hit. */
    public record Entry(DamageSource source, float damage, int tick) {
    }

    // internal: each LivingEntity owns one.
    public CombatTracker(LivingEntity mob) {
        this.mob = mob;
    }

    /** recordDamage */
    public void m_289194_(DamageSource source, float damage) {
        // Unlike the game, no fall data is kept.
        entries.add(new Entry(source, damage, mob.f_19797_));
    }

    // host: the hits recorded so far (tests read them).
    public List<Entry> entries() {
        return entries;
    }
}
