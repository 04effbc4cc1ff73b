// Stand-in for Relics (not served here): only the members this mod calls.
package it.hurts.sskirillss.relics.items.relics.base.data.loot;

import it.hurts.sskirillss.relics.items.relics.base.data.loot.misc.LootCollection;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ArrayList;

/**
 * Where a relic may generate: chances by loot table pattern (a regular expression over the table
 * id) and whole loot collections. An empty LootData generates nowhere.
 */
public record LootData(Map<String, Float> entries, List<LootCollection> collections) {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final Map<String, Float> entries = new LinkedHashMap<>();
        private final List<LootCollection> collections = new ArrayList<>();

        private Builder() {
        }

        public Builder entry(String tablePattern, float chance) {
            entries.put(tablePattern, chance);
            return this;
        }

        public Builder entry(LootCollection collection) {
            collections.add(collection);
            return this;
        }

        public LootData build() {
            return new LootData(Collections.unmodifiableMap(new LinkedHashMap<>(entries)), List.copyOf(collections));
        }
    }
}
