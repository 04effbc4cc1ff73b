// Stand-in for Iron's Spells 'n Spellbooks (not served here): only the members this mod calls.
package io.redspace.ironsspellbooks.api.events;

import io.redspace.ironsspellbooks.damage.SpellDamageSource;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

/** Posted on the Forge bus before a spell deals damage; listeners may change the amount. */
public class SpellDamageEvent extends Event {
    private final LivingEntity target;
    private final SpellDamageSource spellDamageSource;
    private float amount;

    // host: Iron's Spells posts this before applying spell damage to the target.
    public SpellDamageEvent(LivingEntity target, float amount, SpellDamageSource spellDamageSource) {
        this.target = target;
        this.amount = amount;
        this.spellDamageSource = spellDamageSource;
    }

    public SpellDamageSource getSpellDamageSource() {
        return spellDamageSource;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }
}
