// SKELETON: stand-in not written yet.
package net.minecraft.client.gui;

public class GuiGraphics {
}
