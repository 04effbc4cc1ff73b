// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.gui;

/** The text renderer (GuiGraphics measures text at 6 pixels a character, 9 a line). */
public class Font {
    /** host: made by the integrated client. */
    public Font() {
    }
}
