/*
 * A settings screen with two on/off cycle buttons, for first-person shields and relic shadows,
 * plus a done button that returns to the screen that opened it. Each button writes its value into
 * ClientConfig and saves the spec on every click, so closing needs no save step.
 */
package com.taldania.marrelics.client;

import com.taldania.marrelics.config.ClientConfig;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * The small config screen carrying the relic visual toggles; saves immediately as each
 * toggle flips.
 */
public class MARRelicsConfigScreen extends Screen {

    private static final int ROW_WIDTH = 310;
    private static final int ROW_HEIGHT = 20;

    /**
     * This screen is shown again on close; it may be null.
     */
    private final Screen parent;

    public MARRelicsConfigScreen(final Screen parent) {
        super(Component.m_237115_("marrelics.config.title"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // Rows start a quarter of the way down plus 12 pixels, and each following row moves down
        // by the row height plus a 4-pixel gap.
        int y = this.f_96544_ / 4 + 12;

        // The start value is read from config when the widgets are built, so a rebuilt screen
        // shows the current setting.
        this.m_142416_(CycleButton.m_168916_(ClientConfig.FIRST_PERSON_SHIELDS.get())
                .m_232498_(__ -> Tooltip.m_257550_(Component.m_237115_("marrelics.config.first_person_shields.tooltip")))
                .m_168936_(this.f_96543_ / 2 - ROW_WIDTH / 2, y, ROW_WIDTH, ROW_HEIGHT,
                        Component.m_237115_("marrelics.config.first_person_shields"),
                        (button, value) -> {
                            // Saving right after set keeps the value even if the screen is left
                            // without pressing done.
                            ClientConfig.FIRST_PERSON_SHIELDS.set(value);
                            ClientConfig.SPEC.save();
                        }));
        y += ROW_HEIGHT + 4;

        this.m_142416_(CycleButton.m_168916_(ClientConfig.RELIC_SHADOWS.get())
                .m_232498_(__ -> Tooltip.m_257550_(Component.m_237115_("marrelics.config.relic_shadows.tooltip")))
                .m_168936_(this.f_96543_ / 2 - ROW_WIDTH / 2, y, ROW_WIDTH, ROW_HEIGHT,
                        Component.m_237115_("marrelics.config.relic_shadows"),
                        (button, value) -> {
                            ClientConfig.RELIC_SHADOWS.set(value);
                            ClientConfig.SPEC.save();
                        }));

        // Done goes through this screen's close override, which returns to the parent.
        this.m_142416_(Button.m_253074_(CommonComponents.f_130655_, button -> this.m_7379_())
                .m_252987_(this.f_96543_ / 2 - 100, this.f_96544_ - 32, 200, 20)
                .m_253136_());
    }

    @Override
    public void m_88315_(final GuiGraphics graphics, final int mouseX, final int mouseY,
                       final float partialTick) {
        // The background is drawn first, then the widgets, then the title centred near the top in
        // white.
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 20, 0xFFFFFF);
    }

    @Override
    public void m_7379_() {
        // With no client instance there is nothing to switch, so the screen is left as is.
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(this.parent);
        }
    }
}
