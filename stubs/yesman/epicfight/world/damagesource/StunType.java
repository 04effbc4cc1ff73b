// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.world.damagesource;

/** How hard a hit stuns. */
public enum StunType {
    /**
     * Epic Fight has more stun types; this stub keeps only SHORT.
     */
    SHORT
}
