// Stand-in for Relics (not served here): only the members this mod calls.
package it.hurts.sskirillss.relics.items.relics.base.data;

import it.hurts.sskirillss.relics.items.relics.base.data.leveling.AbilitiesData;
import it.hurts.sskirillss.relics.items.relics.base.data.leveling.LevelingData;
import it.hurts.sskirillss.relics.items.relics.base.data.loot.LootData;

/** Everything a relic declares: abilities, leveling curve and loot; the loot can be replaced. */
public class RelicData {
    private final AbilitiesData abilities;
    private final LevelingData leveling;
    private LootData loot;

    private RelicData(AbilitiesData abilities, LevelingData leveling, LootData loot) {
        this.abilities = abilities;
        this.leveling = leveling;
        this.loot = loot;
    }

    public static Builder builder() {
        return new Builder();
    }

    // host: read by IRelicItem (abilities and their stats).
    public AbilitiesData getAbilities() {
        return abilities;
    }

    // host: read by IRelicItem (experience and levels).
    public LevelingData getLeveling() {
        return leveling;
    }

    public LootData getLoot() {
        return loot;
    }

    public void setLoot(LootData loot) {
        this.loot = loot;
    }

    public static class Builder {
        private AbilitiesData abilities = AbilitiesData.builder().build();
        private LevelingData leveling;
        private LootData loot = LootData.builder().build();

        private Builder() {
        }

        public Builder abilities(AbilitiesData abilities) {
            this.abilities = abilities;
            return this;
        }

        public Builder leveling(LevelingData leveling) {
            this.leveling = leveling;
            return this;
        }

        public Builder loot(LootData loot) {
            this.loot = loot;
            return this;
        }

        public RelicData build() {
            return new RelicData(abilities, leveling, loot);
        }
    }
}
