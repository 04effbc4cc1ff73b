// Stand-in for Forge 1.20.1 (not served here): only the members this mod calls.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

/** The vanilla HUD overlays, in drawing order (they draw nothing here; mod overlays go between them). */
public enum VanillaGuiOverlay {
    VIGNETTE("vignette"),
    FROSTBITE("frostbite"),
    /** Not named by the mod, but it tests the overlay id minecraft:hotbar. */
    HOTBAR("hotbar"),
    PLAYER_HEALTH("player_health");

    private final ResourceLocation id;

    VanillaGuiOverlay(String id) {
        this.id = new ResourceLocation("minecraft", id);
    }

    public ResourceLocation id() {
        return id;
    }
}
