// Stand-in for Forge 1.20.1 (not served here): only the members this mod calls.
package net.minecraftforge.network;

/** Which way a message travels. */
public enum NetworkDirection {
    /**
     * Forge also has the login directions.
     */
    PLAY_TO_CLIENT,
    // host: for serverbound contexts made by other stand-ins (e.g. a Relics cast packet).
    PLAY_TO_SERVER
}
