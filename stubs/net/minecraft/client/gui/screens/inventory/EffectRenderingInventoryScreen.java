// SKELETON: stand-in not written yet.
package net.minecraft.client.gui.screens.inventory;

public class EffectRenderingInventoryScreen {
}
