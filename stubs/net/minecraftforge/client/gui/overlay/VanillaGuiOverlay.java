// SKELETON: stand-in not written yet.
package net.minecraftforge.client.gui.overlay;

public class VanillaGuiOverlay {
}
