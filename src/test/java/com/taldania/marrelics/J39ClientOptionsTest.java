/*
 * Covers the client options: the config screen that the mods list's factory opens, whose two
 * toggle buttons change and save the client config and whose Done button returns to the parent;
 * the two rows added to Video Settings; and the key that flips first-person shields and reports it
 * on the action bar. The tests share the static config values, so each one ends with both reset to
 * their defaults.
 */
package com.taldania.marrelics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldania.marrelics.client.MARRelicsConfigScreen;
import com.taldania.marrelics.client.ModKeyBindings;
import com.taldania.marrelics.config.ClientConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.VideoSettingsScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.fml.ModLoadingContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J39: the config screen from the mods list, the two Video Settings rows, the first-person shields key. */
class J39ClientOptionsTest extends ModTestBase {
    /** The client config file the saves go to (only this class saves it). */
    @TempDir
    static Path dir;

    /**
     * Runs after every test, because the tests change static config values that later tests would
     * see: first-person shields on, relic shadows off.
     */
    @AfterEach
    void restoreDefaults() {
        ClientConfig.FIRST_PERSON_SHIELDS.set(true);
        ClientConfig.RELIC_SHADOWS.set(false);
    }

    @Test
    void j39_configScreenFromTheModsListFlipsAndSavesBothRows() throws Exception {
        Path file = dir.resolve("marrelics-client.toml");
        // Loading the spec from the temporary file makes the presses below save there, where the
        // test can read them back.
        ClientConfig.SPEC.load(file);
        Minecraft mc = game.client();
        // An empty anonymous screen is used as the parent, so the Done button's return can be
        // checked by identity.
        Screen mods = new Screen(Component.m_237113_("Mods")) {};
        mc.m_91152_(mods);

        // The mods list's "Config" button: the factory MARRelicsMod registered.
        var factory = ModLoadingContext.get().getExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class).orElseThrow();
        mc.m_91152_(factory.screenFunction().apply(mc, mods));
        assertInstanceOf(MARRelicsConfigScreen.class, mc.f_91080_);
        List<AbstractWidget> widgets = mc.f_91080_.m_6702_().stream().map(AbstractWidget.class::cast).toList();
        // Three widgets in order: the shields button, the shadows button and Done.
        assertEquals(3, widgets.size());
        CycleButton<?> shields = (CycleButton<?>) widgets.get(0);
        CycleButton<?> shadows = (CycleButton<?>) widgets.get(1);
        // The shields button starts ON, the default that restoreDefaults sets again after each
        // test.
        assertEquals("First-person shields: ON", shields.message().getString());
        assertEquals("marrelics.config.relic_shadows.tooltip", ((MutableComponent) shadows.tooltip().message()).key());

        // One press each flips both values: shields to off, shadows to on.
        shields.press();
        shadows.press();
        assertFalse(ClientConfig.firstPersonShields());
        assertTrue(ClientConfig.relicShadows());
        String saved = Files.readString(file);
        // (?s) lets .* cross line breaks, and the pattern also needs firstPersonShields to come
        // before relicShadows in the saved file.
        assertTrue(saved.matches("(?s).*firstPersonShields\\s*=\\s*false.*relicShadows\\s*=\\s*true.*"), saved);

        widgets.get(2).press(); // Done
        assertSame(mods, mc.f_91080_);
    }

    @Test
    void j39_videoSettingsGetTheTwoRows() {
        // Opened with a null parent, since only its option list is read.
        game.client().m_91152_(new VideoSettingsScreen(null, game.client().f_91066_));
        OptionsList list = (OptionsList) game.client().f_91080_.m_6702_().get(0);
        assertEquals(List.of("marrelics.config.first_person_shields", "marrelics.config.relic_shadows"),
                list.rows().stream().map(row -> row.caption()).toList());

        // Row 1 is the relic shadows option; setting it through the option writes ClientConfig
        // directly.
        @SuppressWarnings("unchecked")
        OptionInstance<Boolean> shadows = (OptionInstance<Boolean>) list.rows().get(1);
        shadows.set(true);
        assertTrue(ClientConfig.relicShadows());
    }

    @Test
    void j39_keyFlipsFirstPersonShieldsAndSaysSo() {
        // Each press is handled on the next tick, so the value is checked only after tick(1).
        ModKeyBindings.FIRST_PERSON_SHIELDS.press();
        tick(1);
        assertFalse(ClientConfig.firstPersonShields());
        // Two presses in one tick cancel out.
        ModKeyBindings.FIRST_PERSON_SHIELDS.press();
        ModKeyBindings.FIRST_PERSON_SHIELDS.press();
        tick(1);
        assertFalse(ClientConfig.firstPersonShields());
        ModKeyBindings.FIRST_PERSON_SHIELDS.press();
        tick(1);
        assertTrue(ClientConfig.firstPersonShields());

        // Trace: the first tick turns shields off with a message, the second has two presses, no
        // net change and no message, the third turns them on with a message, so exactly two keys
        // arrive, off then on.
        List<Player.Message> messages = game.client().f_91074_.receivedMessages();
        assertEquals(List.of("message.marrelics.first_person_shields.off", "message.marrelics.first_person_shields.on"),
                messages.stream().map(m -> ((MutableComponent) m.text()).key()).toList());
        // The message goes to the action bar, not to chat.
        assertTrue(messages.get(0).actionBar());
    }
}
