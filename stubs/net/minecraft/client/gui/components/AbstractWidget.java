// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/** A widget at a place on the screen with a label; drawing records a box and its label. */
public abstract class AbstractWidget implements GuiEventListener {
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    private Component message;
    private Tooltip tooltip;

    AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    /** host: the label. */
    public Component message() {
        return message;
    }

    void setMessage(Component message) {
        this.message = message;
    }

    /** host: the hover text, or null. */
    public Tooltip tooltip() {
        return tooltip;
    }

    void setTooltip(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    /** host: presses the widget as a click would. */
    public abstract void press();

    /** render. */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Real widgets draw their own look; here each records a grey fill and label.
        graphics.m_280509_(x, y, x + width, y + height, 0xFF555555);
        graphics.m_280653_(null, message, x + width / 2, y + (height - 8) / 2, 0xFFFFFF);
    }
}
