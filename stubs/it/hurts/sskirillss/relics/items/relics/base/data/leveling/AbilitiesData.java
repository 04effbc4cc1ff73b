// Stand-in for Relics (not served here): only the members this mod calls.
package it.hurts.sskirillss.relics.items.relics.base.data.leveling;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** The abilities of a relic, by id, in the order they were added. */
public class AbilitiesData {
    private final Map<String, AbilityData> abilities;

    private AbilitiesData(Map<String, AbilityData> abilities) {
        this.abilities = abilities;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Map<String, AbilityData> getAbilities() {
        return abilities;
    }

    public static class Builder {
        private final Map<String, AbilityData> abilities = new LinkedHashMap<>();

        private Builder() {
        }

        public Builder ability(AbilityData ability) {
            abilities.put(ability.id(), ability);
            return this;
        }

        public AbilitiesData build() {
            return new AbilitiesData(Collections.unmodifiableMap(new LinkedHashMap<>(abilities)));
        }
    }
}
