// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.world.capabilities.entitypatch;

/** Which side a mob fights on. */
public enum Factions {
    /**
     * Epic Fight has more factions; this stub keeps only NEUTRAL.
     */
    NEUTRAL
}
