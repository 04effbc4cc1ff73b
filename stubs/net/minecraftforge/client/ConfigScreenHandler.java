// Stand-in for Forge 1.20.1 (not served here): only the members this mod calls.
package net.minecraftforge.client;

import java.util.function.BiFunction;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** The mod list's "Config" button. */
public class ConfigScreenHandler {
    private ConfigScreenHandler() {
    }

    /** Makes the mod's config screen over the screen it was opened from. */
    public record ConfigScreenFactory(BiFunction<Minecraft, Screen, Screen> screenFunction) {
    }
}
