// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.entity.player;

/** What a player may do in its game mode. */
public class Abilities {
    public boolean f_35934_; // invulnerable: takes no damage (creative, spectator)
    // host: instabuild, the creative-mode flag (m_7500_ reads it); tests set it with f_35934_.
    public boolean f_35937_;

    // internal: each Player owns one.
    public Abilities() {
    }
}
