// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.components.events.GuiEventListener;

/** The scrolling list of option rows on an options screen. */
public class OptionsList implements GuiEventListener {
    private final List<OptionInstance<?>> rows = new ArrayList<>();

    /** host: an empty list (options screens make one in their init). */
    public OptionsList() {
    }

    /** addBig: one option on a full-width row; returns the row index. */
    public int m_232528_(OptionInstance<?> option) {
        rows.add(option);
        return rows.size() - 1;
    }

    /** host: the options, one per row. */
    public List<OptionInstance<?>> rows() {
        return Collections.unmodifiableList(rows);
    }
}
