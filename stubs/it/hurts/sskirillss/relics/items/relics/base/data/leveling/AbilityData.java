// Stand-in for Relics (not served here): only the members this mod calls.
package it.hurts.sskirillss.relics.items.relics.base.data.leveling;

import it.hurts.sskirillss.relics.items.relics.base.data.cast.CastData;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * One ability of a relic: how many points it takes ({@code maxLevel}), the relic level it needs
 * ({@code requiredLevel}), its cast data when it is active (null for a passive ability), its icon
 * and its stats by id.
 */
public record AbilityData(String id, int maxLevel, int requiredLevel, CastData castData, Icon icon,
                          Map<String, StatData> stats) {

    public static Builder builder(String id) {
        return new Builder(id);
    }

    /** The icon's name for a player, stack and ability. */
    @FunctionalInterface
    public interface Icon {
        String apply(Player player, ItemStack stack, String ability);
    }

    public static class Builder {
        private final String id;
        private int maxLevel;
        private int requiredLevel;
        private CastData castData;
        private Icon icon = (player, stack, ability) -> ability;
        private final Map<String, StatData> stats = new LinkedHashMap<>();

        private Builder(String id) {
            this.id = id;
        }

        public Builder maxLevel(int maxLevel) {
            this.maxLevel = maxLevel;
            return this;
        }

        public Builder requiredLevel(int requiredLevel) {
            this.requiredLevel = requiredLevel;
            return this;
        }

        public Builder active(CastData castData) {
            this.castData = castData;
            return this;
        }

        public Builder icon(Icon icon) {
            this.icon = icon;
            return this;
        }

        public Builder stat(StatData stat) {
            stats.put(stat.id(), stat);
            return this;
        }

        public AbilityData build() {
            return new AbilityData(id, maxLevel, requiredLevel, castData, icon,
                    Collections.unmodifiableMap(new LinkedHashMap<>(stats)));
        }
    }
}
