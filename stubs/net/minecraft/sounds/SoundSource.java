// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.sounds;

/** Sound volume categories. */
public enum SoundSource {
    /**
     * Ordinals differ from Minecraft's, which has more categories.
     */
    MASTER, HOSTILE, PLAYERS, AMBIENT
}
