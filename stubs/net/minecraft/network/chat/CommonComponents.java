// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.network.chat;

/** Shared texts. */
public class CommonComponents {
    public static final Component f_130655_ = Component.m_237115_("gui.done"); // GUI_DONE
}
