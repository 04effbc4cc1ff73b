// Stand-in for Relics (not served here): only the members this mod calls.
package it.hurts.sskirillss.relics.items.relics.base.data.leveling;

import it.hurts.sskirillss.relics.items.relics.base.data.leveling.misc.UpgradeOperation;

import java.util.function.Function;

/**
 * One stat of an ability: its initial value is rolled once per stack between the two bounds (in
 * either order); each ability point then changes it by {@code upgradeModifier} under
 * {@code operation} (no operation: the stat does not grow). {@code formatValue} only shapes the
 * number shown to the player.
 */
public record StatData(String id, double initialMin, double initialMax, UpgradeOperation operation,
                       double upgradeModifier, Function<Double, ? extends Number> formatValue) {

    public static Builder builder(String id) {
        return new Builder(id);
    }

    public static class Builder {
        private final String id;
        private double initialMin;
        private double initialMax;
        private UpgradeOperation operation;
        private double upgradeModifier;
        private Function<Double, ? extends Number> formatValue = value -> value;

        private Builder(String id) {
            this.id = id;
        }

        public Builder initialValue(double min, double max) {
            this.initialMin = min;
            this.initialMax = max;
            return this;
        }

        public Builder upgradeModifier(UpgradeOperation operation, double modifier) {
            this.operation = operation;
            this.upgradeModifier = modifier;
            return this;
        }

        public Builder formatValue(Function<Double, ? extends Number> format) {
            this.formatValue = format;
            return this;
        }

        public StatData build() {
            return new StatData(id, initialMin, initialMax, operation, upgradeModifier, formatValue);
        }
    }
}
