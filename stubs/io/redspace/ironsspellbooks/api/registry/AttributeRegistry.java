// Stand-in for Iron's Spells 'n Spellbooks (not served here): only the members this mod calls.
package io.redspace.ironsspellbooks.api.registry;

import java.util.function.Supplier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

/**
 * Iron's Spells' attributes. Loading this class gives every player made afterwards MAX_MANA at its
 * default (100).
 */
public class AttributeRegistry {
    /** Maximum mana (looked up by the mod through reflection: field MAX_MANA, then its get()). */
    public static final Holder MAX_MANA =
            new Holder(new RangedAttribute("attribute.irons_spellbooks.max_mana", 100.0, 0.0, 1000000.0));

    static {
        DefaultAttributes.add(EntityType.f_20532_, MAX_MANA.get());
    }

    /** Gives a registered attribute. */
    public static final class Holder implements Supplier<Attribute> {
        private final Attribute attribute;

        private Holder(Attribute attribute) {
            this.attribute = attribute;
        }

        @Override
        public Attribute get() {
            return attribute;
        }
    }
}
