// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.gui.components;

import java.util.List;
import net.minecraft.client.OptionInstance;
import net.minecraft.network.chat.Component;

/** A button that steps through values; each press moves to the next and reports it. */
public class CycleButton<T> extends AbstractWidget {
    private final List<T> values;
    private final OnValueChange<T> onValueChange;
    private final OptionInstance.TooltipSupplier<T> tooltip;
    private final Component caption;
    private int index;

    private CycleButton(int x, int y, int width, int height, Component caption, List<T> values, int index,
                        OptionInstance.TooltipSupplier<T> tooltip, OnValueChange<T> onValueChange) {
        super(x, y, width, height, caption);
        this.caption = caption;
        this.values = values;
        this.index = index;
        this.tooltip = tooltip;
        this.onValueChange = onValueChange;
        refresh();
    }

    /** onOffBuilder starting at the given value. */
    public static Builder<Boolean> m_168916_(boolean initial) {
        return new Builder<>(List.of(Boolean.TRUE, Boolean.FALSE), initial);
    }

    /** host: the current value. */
    public T value() {
        return values.get(index);
    }

    @Override
    public void press() {
        // Always steps forward here; in Minecraft a press with Shift held steps back one value.
        index = (index + 1) % values.size();
        refresh();
        onValueChange.m_168965_(this, value());
    }

    private void refresh() {
        T value = value();
        // Booleans show as literal ON or OFF here; Minecraft uses the translated on and off texts.
        String shown = value instanceof Boolean b ? (b ? "ON" : "OFF") : String.valueOf(value);
        setMessage(Component.m_237113_(caption.getString() + ": " + shown));
        setTooltip(tooltip == null ? null : tooltip.m_257630_(value));
    }

    /** Called with the new value after each press. */
    @FunctionalInterface
    public interface OnValueChange<T> {
        /** onValueChange. */
        void m_168965_(CycleButton<T> button, T value);
    }

    /** Builds a cycle button. */
    public static class Builder<T> {
        private final List<T> values;
        private final T initial;
        private OptionInstance.TooltipSupplier<T> tooltip;

        Builder(List<T> values, T initial) {
            this.values = values;
            this.initial = initial;
        }

        /** withTooltip. */
        public Builder<T> m_232498_(OptionInstance.TooltipSupplier<T> tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        /** create. */
        public CycleButton<T> m_168936_(int x, int y, int width, int height, Component caption,
                                        OnValueChange<T> onValueChange) {
            return new CycleButton<>(x, y, width, height, caption, values, Math.max(0, values.indexOf(initial)),
                    tooltip, onValueChange);
        }
    }
}
