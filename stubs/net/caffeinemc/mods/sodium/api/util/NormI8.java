// Stand-in for Sodium/Embeddium API (not served here): only the members this mod calls.
package net.caffeinemc.mods.sodium.api.util;

/** Normals packed as three signed bytes in an int (x lowest). */
public class NormI8 {
    /** The x component of a packed normal, -1..1 (looked up by the mod through reflection). */
    public static float unpackX(int norm) {
        return (byte) (norm & 0xFF) / 127.0F;
    }
}
