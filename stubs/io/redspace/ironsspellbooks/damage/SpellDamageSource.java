// Stand-in for Iron's Spells 'n Spellbooks (not served here): only the members this mod calls.
package io.redspace.ironsspellbooks.damage;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import net.minecraft.core.Holder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

/** Damage dealt by a spell: a damage source that knows its spell. */
public class SpellDamageSource extends DamageSource {
    private final AbstractSpell spell;

    // host: spell damage of the given type, from a direct and a causing entity.
    public SpellDamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity, AbstractSpell spell) {
        super(type, directEntity, causingEntity);
        this.spell = spell;
    }

    /** The spell that dealt the damage. */
    public AbstractSpell spell() {
        return spell;
    }
}
