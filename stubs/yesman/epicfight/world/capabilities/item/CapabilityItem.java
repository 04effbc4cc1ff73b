// SKELETON: stand-in not written yet.
package yesman.epicfight.world.capabilities.item;

public class CapabilityItem {
    public static class Styles {
    }
    public static class WeaponCategories {
    }
}
