// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Options;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.network.chat.Component;

/** The video settings: one options list (the vanilla rows are not listed here). */
public class VideoSettingsScreen extends Screen {
    private final Screen lastScreen;

    /** host: the screen opened from the options screen. */
    public VideoSettingsScreen(Screen lastScreen, Options options) {
        super(Component.m_237115_("options.videoTitle"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void m_7856_() {
        addChild(new OptionsList());
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(lastScreen);
    }
}
