// Stand-in for Iron's Spells 'n Spellbooks (not served here): only the members this mod calls.
package io.redspace.ironsspellbooks.api.magic;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;

/** An entity's magic state: its current mana (starts at 0; max mana is the MAX_MANA attribute). */
public class MagicData {
    private static final Map<LivingEntity, MagicData> ALL = new WeakHashMap<>();

    private float mana;

    /** The magic data of an entity, created on first use. */
    public static synchronized MagicData getPlayerMagicData(LivingEntity entity) {
        return ALL.computeIfAbsent(entity, e -> new MagicData());
    }

    /** Current mana (read by the mod through reflection). */
    public float getMana() {
        return mana;
    }

    /** Adds mana; a negative amount spends it (called by the mod through reflection). */
    public void addMana(float amount) {
        mana += amount;
    }
}
