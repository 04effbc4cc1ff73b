// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.client.resources.model;

/** Holds the baked models (none are baked here). */
public class ModelManager {
    /** host: made by the integrated client. */
    public ModelManager() {
    }
}
