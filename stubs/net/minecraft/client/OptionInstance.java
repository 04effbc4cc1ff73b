// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client;

import java.util.function.Consumer;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/** One option: a caption, a value, a tooltip and what to do when the value changes. */
public final class OptionInstance<T> {
    private final String caption;
    private final TooltipSupplier<T> tooltip;
    private final Consumer<T> onValueUpdate;
    private T value;

    private OptionInstance(String caption, TooltipSupplier<T> tooltip, T value, Consumer<T> onValueUpdate) {
        this.caption = caption;
        this.tooltip = tooltip;
        this.value = value;
        this.onValueUpdate = onValueUpdate;
    }

    /** createBoolean. */
    public static OptionInstance<Boolean> m_257874_(String caption, TooltipSupplier<Boolean> tooltip, boolean initial,
                                                    Consumer<Boolean> onValueUpdate) {
        return new OptionInstance<>(caption, tooltip, initial, onValueUpdate);
    }

    /** cachedConstantTooltip: the same tooltip for every value. */
    public static <T> TooltipSupplier<T> m_231535_(Component message) {
        Tooltip tooltip = Tooltip.m_257550_(message);
        return value -> tooltip;
    }

    /** host: the current value. */
    public T get() {
        return value;
    }

    /** host: sets the value as the options screen would, telling the option's listener. */
    public void set(T value) {
        this.value = value;
        // The listener is told even for an unchanged value; Minecraft's set notifies only when the
        // value changes.
        onValueUpdate.accept(value);
    }

    /** host: the caption's translation key. */
    public String caption() {
        return caption;
    }

    /** The tooltip for a value. */
    @FunctionalInterface
    public interface TooltipSupplier<T> {
        /** apply. */
        Tooltip m_257630_(T value);
    }
}
