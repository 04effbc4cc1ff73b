// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package com.mojang.blaze3d.platform;

/** The game window; here only its GUI-scaled size (no real window is opened). */
public final class Window {
    private final int guiScaledWidth;
    private final int guiScaledHeight;

    /** host: a window of this GUI-scaled size. */
    public Window(int guiScaledWidth, int guiScaledHeight) {
        this.guiScaledWidth = guiScaledWidth;
        this.guiScaledHeight = guiScaledHeight;
    }

    /** getGuiScaledWidth. */
    public int m_85445_() {
        return guiScaledWidth;
    }

    /** getGuiScaledHeight. */
    public int m_85446_() {
        return guiScaledHeight;
    }
}
