// Stand-in for Forge 1.20.1 (not served here): only the members this mod calls.
package net.minecraftforge.api.distmarker;

/** The physical side; here always the client (the integrated server runs in it). */
public enum Dist {
    CLIENT;

    public boolean isClient() {
        return this == CLIENT;
    }
}
