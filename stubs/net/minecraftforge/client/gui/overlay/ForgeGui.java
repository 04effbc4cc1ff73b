// Stand-in for Forge 1.20.1 (not served here): only the members this mod calls.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.Minecraft;

/** The HUD that draws the overlays. */
public class ForgeGui {
    /** How high the left status bars reach from the bottom (overlays stack on it). */
    public int leftHeight = 39;
    private final Minecraft minecraft;

    /** host: made by the integrated client. */
    public ForgeGui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Sets blending and depth for an overlay: nothing to set here. */
    public void setupOverlayRenderState(boolean blend, boolean depthTest) {
    }
}
