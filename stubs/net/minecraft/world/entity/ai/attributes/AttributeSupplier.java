// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

/** The attributes an entity type has, with their base values (built by {@link Builder}). */
public class AttributeSupplier {
    final Map<Attribute, Double> baseValues;

    AttributeSupplier(Map<Attribute, Double> baseValues) {
        this.baseValues = Map.copyOf(baseValues);
    }

    public static class Builder {
        private final Map<Attribute, Double> baseValues = new LinkedHashMap<>();

        // internal: how Mob/Monster/Player start their builders.
        public Builder() {
        }

        /** add: the attribute with this base value (replacing an earlier one). */
        public Builder m_22268_(Attribute attribute, double value) {
            // Unlike vanilla, adding after build does not throw here.
            baseValues.put(attribute, value);
            return this;
        }

        /** build */
        public AttributeSupplier m_22265_() {
            return new AttributeSupplier(baseValues);
        }
    }
}
