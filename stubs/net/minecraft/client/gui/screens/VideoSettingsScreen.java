// SKELETON: stand-in not written yet.
package net.minecraft.client.gui.screens;

public class VideoSettingsScreen {
}
