// SKELETON: stand-in not written yet.
package net.minecraft.client.gui.components;

public class Tooltip {
}
