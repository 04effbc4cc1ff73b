// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.world.capabilities.item;

/** What Epic Fight knows of an item. */
public class CapabilityItem {
    /** Kinds of weapon. */
    public enum WeaponCategories {
        /**
         * Epic Fight lists more categories than SPEAR.
         */
        SPEAR
    }

    /** How a weapon is held. */
    public enum Styles {
        TWO_HAND
    }

    /** Builds an item capability. */
    public static class Builder {
    }
}
